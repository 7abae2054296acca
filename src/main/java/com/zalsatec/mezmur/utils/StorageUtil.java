package com.zalsatec.mezmur.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalsatec.mezmur.enums.PlaybackStatus;
import com.zalsatec.mezmur.models.Track;

import java.util.ArrayList;

/**
 * The playback state shared by the screens and MediaPlayerService: the current track, the list
 * it was picked from, its position in that list and the player's state.
 */
public class StorageUtil {
    private static final String STORAGE = "com.zalsatec.mezmur.STORAGE";
    private static final String AUDIO_TRACK = "AUDIO_TRACK";
    private static final String AUDIO_TRACKS = "AUDIO_TRACKS";
    private static final String SELECTED_POSITION = "SELECTED_POSITION";
    private static final String PLAYER_STATE = "PLAYER_STATE";

    private SharedPreferences mPreferences;
    private Gson mGson = new Gson();

    public StorageUtil(Context context) {
        mPreferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeAudioTrack(Track track) {
        mPreferences.edit().putString(AUDIO_TRACK, mGson.toJson(track)).apply();
    }

    /**
     * The stored track, or null when none is stored.
     */
    public Track loadAudioTrack() {
        return mGson.fromJson(mPreferences.getString(AUDIO_TRACK, null), Track.class);
    }

    public void storeAudioTracks(ArrayList<Track> tracks) {
        mPreferences.edit().putString(AUDIO_TRACKS, mGson.toJson(tracks)).apply();
    }

    /**
     * The stored list, or null when none is stored.
     */
    public ArrayList<Track> loadListOfAudioTracks() {
        return mGson.fromJson(mPreferences.getString(AUDIO_TRACKS, null), new TypeToken<ArrayList<Track>>() {
        }.getType());
    }

    public void setSelectedTrackPosition(int position) {
        mPreferences.edit().putInt(SELECTED_POSITION, position).apply();
    }

    public int getSelectedTrackPosition() {
        return mPreferences.getInt(SELECTED_POSITION, 0);
    }

    public void setPlayerState(PlaybackStatus playbackStatus) {
        mPreferences.edit().putString(PLAYER_STATE, playbackStatus.name()).apply();
    }

    public PlaybackStatus getPlayerState() {
        return PlaybackStatus.toPlaybackStatus(mPreferences.getString(PLAYER_STATE, null));
    }

    /**
     * Forgets the track, the list, the position and the player state.
     */
    public void clearCachedAudio() {
        mPreferences.edit().clear().apply();
    }
}
