/*
 * Tests of the app's content provider, all made through the application's ContentResolver. One
 * test runs insert, query, update and delete by selection on the audio, video, favorites and
 * packages tables. Another shows that applyBatch stores all of its operations or none, and that it
 * notifies an observer registered on a list's cursor. A third calls LatinoMusicDatabase.onUpgrade
 * directly and checks that every table comes back empty but usable. The insert and texts helpers
 * are shared by all three tests. texts reads one column ordered by id, so expected lists follow id
 * order.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.provider.LatinoMusicDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ProviderTest extends AppTestBase {

    /** Each table's content URI and one of its text columns. */
    private static final Object[][] TABLES = {
            {LatinoMusicContract.Audio.CONTENT_URI, "title"},
            {LatinoMusicContract.Video.CONTENT_URI, "title"},
            {LatinoMusicContract.Favorites.CONTENT_URI, "content_type"},
            {LatinoMusicContract.Packages.CONTENT_URI, "name"}};

    @Test
    public void eachTableInsertsQueriesUpdatesAndDeletesBySelection() {
        for (Object[] table : TABLES) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            insert(uri, 1, column, "first");
            insert(uri, 2, column, "second");
            // A row with a stored id replaces it, as a page fetched again does.
            insert(uri, 1, column, "again");
            // Ordered by id, id 1 holds "again" and id 2 holds "second". The URI in the message
            // tells which table failed.
            assertEquals(uri + "", Arrays.asList("again", "second"), texts(uri, column));
            ContentValues values = new ContentValues();
            values.put(column, "changed");
            // Only the row with id 2 matches, so exactly one row is updated.
            assertEquals(1, resolver().update(uri, values, "id = ?", new String[] {"2"}));
            assertEquals(1, resolver().delete(uri, "id = ?", new String[] {"1"}));
            // After deleting id 1, only id 2 with its changed text is left.
            assertEquals(uri + "", Arrays.asList("changed"), texts(uri, column));
        }
    }

    @Test
    public void aBatchIsStoredWholeOrNotAtAllAndNotifiesTheLists() throws Exception {
        // Audio row 7 exists so the batch's favorite points at real content and its update matches
        // one row.
        insert(LatinoMusicContract.Audio.CONTENT_URI, 7, "title", "Song");
        final boolean[] notified = new boolean[1];
        // A list's cursor watches its URI, as the CursorLoaders do to reload.
        Cursor favorites = resolver().query(LatinoMusicContract.Favorites.CONTENT_URI, null, null, null, null);
        favorites.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // The batch inserts a favorite and marks audio 7 as a favorite, one operation per table.
        batch.add(ContentProviderOperation.newInsert(LatinoMusicContract.Favorites.CONTENT_URI)
                .withValue("id", 5).withValue("content_type", "Song").withValue("content_id", 7).build());
        batch.add(ContentProviderOperation.newUpdate(LatinoMusicContract.Audio.CONTENT_URI)
                .withValue("isFavorite", 1).withSelection("id = ?", new String[] {"7"}).build());
        resolver().applyBatch(LatinoMusicContract.CONTENT_AUTHORITY, batch);
        // The test waits for the observer, since the notification may arrive after applyBatch
        // returns.
        await(() -> notified[0]);
        favorites.close();
        assertEquals(Arrays.asList("Song"), texts(LatinoMusicContract.Favorites.CONTENT_URI, "content_type"));
        // isFavorite is read with getString, so the stored 1 comes back as "1".
        assertEquals(Arrays.asList("1"), texts(LatinoMusicContract.Audio.CONTENT_URI, "isFavorite"));

        // The second operation fails, so the first is taken back.
        batch.set(0, ContentProviderOperation.newInsert(LatinoMusicContract.Favorites.CONTENT_URI)
                .withValue("id", 6).withValue("content_type", "Video").withValue("content_id", 8).build());
        // No video with id 8 exists, so this assert query, which expects one row, fails. That
        // failure makes applyBatch throw OperationApplicationException.
        batch.set(1, ContentProviderOperation.newAssertQuery(LatinoMusicContract.Video.CONTENT_URI)
                .withSelection("id = ?", new String[] {"8"}).withExpectedCount(1).build());
        try {
            resolver().applyBatch(LatinoMusicContract.CONTENT_AUTHORITY, batch);
            fail("the batch should fail");
        } catch (OperationApplicationException expected) {
            // Only "Song" is left, so favorite 6 from the failed batch's first operation was not
            // kept.
            assertEquals(Arrays.asList("Song"), texts(LatinoMusicContract.Favorites.CONTENT_URI, "content_type"));
        }
    }

    @Test
    public void anUpgradeDropsTheRowsAndRecreatesTheTables() {
        for (Object[] table : TABLES) {
            insert((Uri) table[0], 1, (String) table[1], "old");
        }
        // A separate LatinoMusicDatabase instance is opened and the upgrade from version 2 to 3 is
        // called directly. It is closed again before the checks go through the resolver.
        LatinoMusicDatabase database = new LatinoMusicDatabase(app);
        database.onUpgrade(database.getWritableDatabase(), 2, 3);
        database.close();
        for (Object[] table : TABLES) {
            // Every table is empty after the upgrade. Inserting into it again works, so the tables
            // were created anew.
            assertTrue(texts((Uri) table[0], (String) table[1]).isEmpty());
            insert((Uri) table[0], 1, (String) table[1], "new");
            assertEquals(Arrays.asList("new"), texts((Uri) table[0], (String) table[1]));
        }
    }

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    /**
     * Each row gets an explicit id, which the tests use in selections and for ordering.
     */
    private void insert(Uri uri, int id, String column, String text) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put(column, text);
        resolver().insert(uri, values);
    }

    /** The column's values, by id. */
    private ArrayList<String> texts(Uri uri, String column) {
        // Rows come back sorted by the id column, and the cursor is closed before the list is
        // returned.
        ArrayList<String> texts = new ArrayList<String>();
        Cursor cursor = resolver().query(uri, new String[] {column}, null, null, "id");
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(0));
        }
        cursor.close();
        return texts;
    }
}
