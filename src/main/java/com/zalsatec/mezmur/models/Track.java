/*
 * Holds a track as Gson fills it from the web API, and carries it in intents and bundles through
 * Parcelable. The read order in the parcel constructor must match the write order in writeToParcel
 * field by field. ytLength must stay an int and added a long on both sides.
 */
package com.zalsatec.mezmur.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One mezmur (audio track) as the web API lists it. ytLength is the length in seconds and added
 * is the time the track was added, in seconds since the epoch.
 */
public class Track implements Parcelable {
    /**
     * Gson fills these fields by name from the API's JSON, so their names must match its keys.
     */
    private String uniqId;
    private String title;
    private String ytThumb;
    private String urlFlv;
    private int ytLength;
    private long added;

    public Track() {
    }

    protected Track(Parcel in) {
        uniqId = in.readString();
        title = in.readString();
        ytThumb = in.readString();
        urlFlv = in.readString();
        ytLength = in.readInt();
        added = in.readLong();
    }

    /**
     * Lets a Bundle rebuild the list put under MEZMURS.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public String getUniqId() {
        return uniqId;
    }

    public String getTitle() {
        return title;
    }

    public String getYtThumb() {
        return ytThumb;
    }

    public String getUrlFlv() {
        return urlFlv;
    }

    public int getYtLength() {
        return ytLength;
    }

    public long getAdded() {
        return added;
    }

    @Override
    public int describeContents() {
        // Zero, because the track holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqId);
        dest.writeString(title);
        dest.writeString(ytThumb);
        dest.writeString(urlFlv);
        dest.writeInt(ytLength);
        dest.writeLong(added);
    }
}
