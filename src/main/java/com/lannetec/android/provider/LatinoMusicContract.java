package com.lannetec.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the authority, paths and column names that the provider and the database schema share.
 * Changing a value here renames the column or path everywhere it is used.
 */
public class LatinoMusicContract {

    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "com.lannetec.android.provider";

    /**
     * Base URI. (content://com.lannetec.android.provider)
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // These are the Uri paths that will be appended to {@link #BASE_CONTENT_URI} for the
    // respective tables.
    public static final String PATH_AUDIO = "audio";
    /**
     * Each path also matches the table name in LatinoMusicDatabase.Tables, so CONTENT_URI paths
     * and table names read the same.
     */
    public static final String PATH_VIDEO = "video";
    public static final String PATH_FAVORITES = "favorites";
    public static final String PATH_PACKAGES = "packages";

    /**
     * ID ("id") is a separate column from BaseColumns._ID ("_id"). Each table keeps both: _id is
     * the local row key and id is the unique key.
     */
    interface AudioColumns {
        /** Type: INTEGER */
        String ID = "id";
        /** Type: TEXT */
        String ARTIST = "artist";
        /**
         * TITLE, GENRE and LENGTH are TEXT in the schema, BPM and IS_FAVORITE are INTEGER. Length
         * is therefore stored as text, not as a number.
         */
        String TITLE = "title";
        String GENRE = "genre";
        String BPM = "bpm";
        String LENGTH = "length";
        String IS_FAVORITE = "isFavorite";
    }

    interface VideoColumns {
        /** Type: INTEGER */
        String ID = "id";
        /** Type: TEXT */
        String ARTIST = "artist";
        String TITLE = "title";
        String GENRE = "genre";
        String LENGTH = "length";
        String THUMB = "thumb";
        String IS_FAVORITE = "isFavorite";
    }

    interface FavoritesColumns {
        /** Type: INTEGER */
        String ID = "id";
        /** Type: TEXT */
        String CONTENT_TYPE = "content_type";
        /** Type: INTEGER */
        String CONTENT_ID = "content_id";
    }

    /**
     * PRICE is stored as TEXT and ANDROID_ID as INTEGER.
     */
    interface PackagesColumns {
        /** Type: INTEGER */
        String ID = "id";
        /** Type: TEXT */
        String NAME = "name";
        String PRICE = "price";
        String ANDROID_ID = "android_id";
    }

    /** Uses columns {@link AudioColumns}. */
    public static class Audio implements AudioColumns, BaseColumns {
        /** Uri to query all audio. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUDIO).build();
    }

    /** Uses columns {@link VideoColumns}. */
    public static class Video implements VideoColumns, BaseColumns {
        /** Uri to query all video. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_VIDEO).build();
    }

    /** Uses columns {@link FavoritesColumns}. */
    public static class Favorites implements FavoritesColumns, BaseColumns {
        /** Uri to query all favorites. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAVORITES).build();
    }

    /** Uses columns {@link PackagesColumns}. */
    public static class Packages implements PackagesColumns, BaseColumns {
        /** Uri to query all packages. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_PACKAGES).build();
    }

}
