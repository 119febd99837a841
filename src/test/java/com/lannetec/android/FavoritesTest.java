/*
 * Adds a video and a song, both with id 5, to the server's favorites. It also inserts a local
 * favorite the server does not have, then opens FavoritesActivity. The songs tab must list only
 * the server's song, and its favorites button removes that song while leaving the video. The
 * videos tab then lists the video, and clicking it starts VideoViewActivity with id 5. addOnServer
 * waits for each add to answer and fails the test on an error.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.favorites.FavoritesActivity;
import com.lannetec.android.ui.video.VideoViewActivity;

import org.junit.Test;

import java.util.List;

public class FavoritesTest extends AppTestBase {

    @Test
    public void theServersFavoritesAreListedRemovedAndPlayed() throws Exception {
        signIn();
        // Video 5 first, so its favorite row comes before song 5's: removing the song must not
        // take the video of the same id.
        addOnServer("video", 5);
        addOnServer("song", 5);
        // A stale local favorite the server does not have.
        ContentValues stale = new ContentValues();
        stale.put("id", 40);
        stale.put("title", "Stale song");
        stale.put("isFavorite", 1);
        // Inserted before the activity opens, so the single listed row shows the stale entry was
        // dropped.
        app.getContentResolver().insert(LatinoMusicContract.Audio.CONTENT_URI, stale);

        FavoritesActivity activity = open(FavoritesActivity.class, null);
        ListView songs = (ListView) activity.findViewById(R.id.favorites_list_audio);
        // The title check rules out the stale row, which alone would also give a count of 1.
        await(() -> songs.getAdapter().getCount() == 1 && "Río Dorado".equals(text(row(songs, 0), R.id.audio_tv_title)));
        View song = row(songs, 0);
        assertEquals(View.VISIBLE, song.findViewById(R.id.audio_btn_toggle).getVisibility());
        song.findViewById(R.id.audio_btn_favorites).performClick();
        await(() -> songs.getAdapter().getCount() == 0);
        // Only the video remains, so removing song 5 left video 5 alone.
        assertEquals(List.of("video 5"), serverFavorites());

        activity.findViewById(R.id.favorites_radiogroup_video).performClick();
        // Runs pending main-looper work so the tab switch takes effect before the video list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView videos = (ListView) activity.findViewById(R.id.favorites_list_video);
        await(() -> videos.getAdapter().getCount() == 1);
        assertEquals("Viento del Desierto", text(row(videos, 0), R.id.video_tv_title));
        // Position 0 is clicked; the id argument 0 plays no part in the checks.
        videos.performItemClick(row(videos, 0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra(VideoViewActivity.EXTRA_VIDEO_ID, 0));

        // Back on the songs tab, long after the request answered, no busy indicator is left.
        tap(activity, R.id.favorites_radiogroup_audio);
        assertEquals(View.GONE, progress(activity).getVisibility());
    }

    private void addOnServer(String type, int id) throws Exception {
        // A one-element array lets the listener lambda set a flag that await reads on each check.
        boolean[] done = new boolean[1];
        ApiHelper.getInstance(app).addToFavorites(type, id, response -> done[0] = true,
                error -> fail(error.toString()));
        await(() -> done[0]);
    }
}
