/*
 * Holds a category as Gson fills it from the web API, and lets it pass between screens in a
 * Parcel. The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 * Changing, adding or reordering a field in one place without the other mixes up the values.
 */
package com.zalsatec.mezmur.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A main category or a sub-category of mezmurs. hasSubCategories is 1 when the category has
 * sub-categories; publishedvideos counts its published mezmurs.
 */
public class Category implements Parcelable {
    /**
     * Gson matches JSON keys to field names by default, so renaming a field stops it from being
     * filled.
     */
    private int id;
    private String name;
    private String imageUrl;
    private int hasSubCategories;
    private int publishedvideos;

    public Category() {
    }

    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        hasSubCategories = in.readInt();
        publishedvideos = in.readInt();
    }

    /**
     * Parcel uses this to rebuild categories and arrays of them from the written fields.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getHasSubCategories() {
        return hasSubCategories;
    }

    public int getPublishedvideos() {
        return publishedvideos;
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeInt(hasSubCategories);
        dest.writeInt(publishedvideos);
    }
}
