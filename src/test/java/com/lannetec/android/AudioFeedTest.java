/*
 * Checks the main feed's audio tab against the test server. A signed-in MainActivity lists 20
 * songs and stores them through the content provider. Binding a row near the end shows the
 * progress view and loads a second page of 20. Leaving for the video tab and coming back starts
 * again at page 1. A second test stores a token the server rejects and expects the authentication
 * error toast, a hidden progress view and an empty list.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AudioFeedTest extends AppTestBase {

    @Test
    public void firstPageIsStoredAndListedAndTheThirdRowFromTheEndFetchesTheNext() throws Exception {
        signIn();
        MainActivity activity = open(MainActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.main_feed_list_audio);
        View progress = progress(activity);
        assertNotNull(progress);
        // Both conditions are waited for, since the count can reach 20 before the progress view is
        // hidden.
        await(() -> list.getCount() == 20 && progress.getVisibility() == View.GONE);
        // The query goes through the content provider, so a count of 20 shows the page was stored
        // and not only held by the adapter.
        try (Cursor stored = app.getContentResolver().query(LatinoMusicContract.Audio.CONTENT_URI, null, null, null, null)) {
            assertEquals(20, stored.getCount());
        }
        // Newest first: song 48 heads page 1, song 29 ends it.
        assertRow(list, 0, "Trío Arcoíris", "Corazón del Desierto", "Ranchera", "97 BPM", "3:03");
        assertRow(list, 19, "Rafa Medrano", "Mar Dorado", "Reggaeton", "96 BPM", "3:01");

        // With 20 rows, position 17 is the third row from the end (17, 18, 19), and binding it
        // asks for the next page. The progress check that follows shows the request starts at
        // once.
        list.getAdapter().getView(17, null, list);
        assertEquals(View.VISIBLE, progress.getVisibility());
        await(() -> list.getCount() == 40 && progress.getVisibility() == View.GONE);
        assertRow(list, 39, "Conjunto Brisa Azul", "Camino Callado", "Cumbia", "107 BPM", "4:38");

        // Back from the video tab, the feed starts again at page 1 and pages on to page 2.
        tap(activity, R.id.main_feed_radiogroup_video, R.id.main_feed_radiogroup_audio);
        // The list is looked up again after the tab switch, because the view may have been
        // replaced.
        ListView again = (ListView) activity.findViewById(R.id.main_feed_list_audio);
        await(() -> again.getCount() == 20);
        // This is the same trigger as before: position 17 of 20 fetches page 2.
        again.getAdapter().getView(17, null, again);
        await(() -> again.getCount() == 40);
        assertRow(again, 39, "Conjunto Brisa Azul", "Camino Callado", "Cumbia", "107 BPM", "4:38");
    }

    @Test
    public void staleTokenShowsTheAuthenticationError() throws Exception {
        signIn();
        // Overwrites the token that signIn stored, so the feed request goes out with a token the
        // server refuses.
        Prefs.setStringProperty(app, R.string.key_user_token, "stale-token");
        MainActivity activity = open(MainActivity.class, null);
        await(() -> activity.getString(R.string.error_authenicating_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress(activity).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.main_feed_list_audio)).getCount());
    }

    private static void assertRow(ListView list, int position, String... texts) {
        View row = list.getAdapter().getView(position, null, list);
        // The order of these ids fixes the order of the expected texts: artist, title, genre, BPM,
        // length. A call with fewer than five texts fails with an index error.
        int[] ids = {R.id.audio_tv_artist, R.id.audio_tv_title, R.id.audio_tv_genre, R.id.audio_tv_bpm, R.id.audio_tv_length};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
    }
}
