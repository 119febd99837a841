package com.lannetec.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Search criteria of the main feed for one content type. Empty or null text fields are not set.
 */
public class Filter implements Parcelable {

    public String artist;
    public String title;
    public String genre;
    public String contentType;
    public int minBPM;
    public int maxBPM;

    public Filter() {
    }

    private Filter(Parcel in) {
        artist = in.readString();
        title = in.readString();
        genre = in.readString();
        contentType = in.readString();
        minBPM = in.readInt();
        maxBPM = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(genre);
        dest.writeString(contentType);
        dest.writeInt(minBPM);
        dest.writeInt(maxBPM);
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
