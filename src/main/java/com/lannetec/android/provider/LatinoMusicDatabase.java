/*
 * Builds and versions the SQLite store behind the provider contract: four tables for audio, video,
 * favorites and packages, each keyed by the Android _ID row id and carrying a separate "id" column
 * kept unique. SQLiteOpenHelper calls onCreate when the database file has no schema yet, and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade drops all four
 * tables and then calls onCreate, so any version bump discards every stored row instead of
 * migrating it.
 */
package com.lannetec.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A sqlite database.
 *
 * Database versioning is handled by the update methods onCreate() <-- New database.
 * onUpgrade() <-- Old database must be updated to a new version.
 */
public class LatinoMusicDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "latinomusic.db";
    /**
     * Raising this number makes existing installs run onUpgrade on next open, which wipes all four
     * tables.
     */
    private static final int DATABASE_VERSION = 3;

    public interface Tables {
        String AUDIO = "audio";
        String VIDEO = "video";
        String FAVORITES = "favorites";
        String PACKAGES = "packages";
    }

    public LatinoMusicDatabase(Context context) {
        // The null cursor factory makes queries return the default SQLite cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables declare no foreign keys, so the creation order does not matter.
        db.execSQL(CREATE_AUDIO_TABLE);
        db.execSQL(CREATE_VIDEO_TABLE);
        db.execSQL(CREATE_FAVORITES_TABLE);
        db.execSQL(CREATE_PACKAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("LatinoMusic database", "Updating database from v." + oldVersion + " to v." + newVersion);

        // Drop and recreate all tables.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.AUDIO);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGES);

        // Reusing onCreate keeps upgraded and fresh schemas identical; without this call an
        // upgrade would leave the database with no tables at all.
        onCreate(db);
    }

    /**
     * UNIQUE ON CONFLICT REPLACE means inserting a row whose id already exists deletes the old row
     * first, so re-inserting item id 7 leaves one row for 7 rather than failing or duplicating.
     */
    private static final String CREATE_AUDIO_TABLE =
            "CREATE TABLE " + Tables.AUDIO + "("
                + LatinoMusicContract.Audio._ID + " INTEGER PRIMARY KEY, "
                + LatinoMusicContract.AudioColumns.ID + " INTEGER, "
                + LatinoMusicContract.AudioColumns.ARTIST + " TEXT, "
                + LatinoMusicContract.AudioColumns.TITLE + " TEXT, "
                + LatinoMusicContract.AudioColumns.GENRE + " TEXT, "
                + LatinoMusicContract.AudioColumns.BPM + " INTEGER, "
                + LatinoMusicContract.AudioColumns.LENGTH + " TEXT, "
                + LatinoMusicContract.AudioColumns.IS_FAVORITE + " INTEGER, "
                + "UNIQUE (" + LatinoMusicContract.AudioColumns.ID + ") ON CONFLICT REPLACE)";

    private static final String CREATE_VIDEO_TABLE =
            "CREATE TABLE " + Tables.VIDEO + "("
                + LatinoMusicContract.Video._ID + " INTEGER PRIMARY KEY, "
                + LatinoMusicContract.VideoColumns.ID + " INTEGER, "
                + LatinoMusicContract.VideoColumns.ARTIST + " TEXT, "
                + LatinoMusicContract.VideoColumns.TITLE + " TEXT, "
                + LatinoMusicContract.VideoColumns.GENRE + " TEXT, "
                + LatinoMusicContract.VideoColumns.LENGTH + " TEXT, "
                + LatinoMusicContract.VideoColumns.THUMB + " TEXT, "
                + LatinoMusicContract.VideoColumns.IS_FAVORITE + " INTEGER, "
                + "UNIQUE (" + LatinoMusicContract.VideoColumns.ID + ") ON CONFLICT REPLACE)";

    /**
     * A favorite points at media only through content_type and content_id; there is no foreign
     * key, so deleting an audio or video row leaves its favorite row in place.
     */
    private static final String CREATE_FAVORITES_TABLE =
            "CREATE TABLE " + Tables.FAVORITES + "("
                + LatinoMusicContract.Favorites._ID + " INTEGER PRIMARY KEY, "
                + LatinoMusicContract.FavoritesColumns.ID + " INTEGER, "
                + LatinoMusicContract.FavoritesColumns.CONTENT_TYPE + " TEXT, "
                + LatinoMusicContract.FavoritesColumns.CONTENT_ID + " INTEGER, "
                + "UNIQUE (" + LatinoMusicContract.FavoritesColumns.ID + ") ON CONFLICT REPLACE)";

    /**
     * PRICE is stored as TEXT, so any numeric comparison or sorting on it would follow string
     * order.
     */
    private static final String CREATE_PACKAGES_TABLE =
            "CREATE TABLE " + Tables.PACKAGES + "("
                + LatinoMusicContract.Packages._ID + " INTEGER PRIMARY KEY, "
                + LatinoMusicContract.PackagesColumns.ID + " INTEGER, "
                + LatinoMusicContract.PackagesColumns.NAME + " TEXT, "
                + LatinoMusicContract.PackagesColumns.PRICE + " TEXT, "
                + LatinoMusicContract.PackagesColumns.ANDROID_ID + " INTEGER, "
                + "UNIQUE (" + LatinoMusicContract.PackagesColumns.ID + ") ON CONFLICT REPLACE)";
}
