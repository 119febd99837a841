package com.lannetec.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider over LatinoMusicDatabase. Each of the four content URIs stands for one table.
 * Query cursors watch their URI and every change notifies it, so CursorLoaders reload.
 */
public class LatinoMusicProvider extends ContentProvider {

    private static final int AUDIO = 100;
    private static final int VIDEO = 200;
    private static final int FAVORITES = 300;
    private static final int PACKAGES = 400;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = LatinoMusicContract.CONTENT_AUTHORITY;
        uriMatcher.addURI(authority, LatinoMusicContract.PATH_AUDIO, AUDIO);
        uriMatcher.addURI(authority, LatinoMusicContract.PATH_VIDEO, VIDEO);
        uriMatcher.addURI(authority, LatinoMusicContract.PATH_FAVORITES, FAVORITES);
        uriMatcher.addURI(authority, LatinoMusicContract.PATH_PACKAGES, PACKAGES);
    }

    private LatinoMusicDatabase database;

    @Override
    public boolean onCreate() {
        database = new LatinoMusicDatabase(getContext());
        return true;
    }

    /**
     * The table behind a content URI; throws IllegalArgumentException for any other URI.
     */
    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case AUDIO:
                return LatinoMusicDatabase.Tables.AUDIO;
            case VIDEO:
                return LatinoMusicDatabase.Tables.VIDEO;
            case FAVORITES:
                return LatinoMusicDatabase.Tables.FAVORITES;
            case PACKAGES:
                return LatinoMusicDatabase.Tables.PACKAGES;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.latinomusic." + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = getTable(uri);
        Cursor cursor = database.getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        long id = database.getWritableDatabase().insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = database.getWritableDatabase().update(table, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = database.getWritableDatabase().delete(table, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Applies all operations in one transaction: either all of them are stored or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
