/*
 * Each test signs in through AppTestBase, opens a feed or chart, clicks a row's add button and
 * then polls with await until the button turns invisible (and, on the audio feed, the favorites
 * badge counts up). It finally compares the server's favorites, fetched anew by serverFavorites,
 * with the items added.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.charts.ChartsActivity;

import org.junit.Test;

import java.util.List;

public class AddFavoritesTest extends AppTestBase {

    @Test
    public void addingFromTheAudioFeedStoresItHidesTheButtonAndRaisesTheBadge() throws Exception {
        MainActivity activity = openSection(0);
        ListView list = (ListView) activity.findViewById(R.id.main_feed_list_audio);
        await(() -> list.getAdapter().getCount() == 20);
        assertEquals(View.VISIBLE, addButton(list, 0).getVisibility());

        // Rows are newest first: song 48, then song 47.
        addButton(list, 0).performClick();
        // Both parts must hold in one looper pass, so the badge is already "1" once this returns.
        await(() -> addButton(list, 0).getVisibility() == View.INVISIBLE && "1".equals(badge(activity)));
        assertEquals(View.VISIBLE, addButton(list, 1).getVisibility());
        addButton(list, 1).performClick();
        await(() -> addButton(list, 1).getVisibility() == View.INVISIBLE && "2".equals(badge(activity)));
        // The list is sorted by type then id, not by click order, so 47 comes before 48.
        assertEquals(List.of("song 47", "song 48"), serverFavorites());
    }

    @Test
    public void theVideoFeedAndAChartAddAsVideoAndSong() throws Exception {
        MainActivity activity = openSection(0);
        activity.findViewById(R.id.main_feed_radiogroup_video).performClick();
        // The radio click only posts the switch; idling lets it take effect before the video list
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView videos = (ListView) activity.findViewById(R.id.main_feed_list_video);
        await(() -> videos.getAdapter().getCount() == 20);
        row(videos, 0).findViewById(R.id.video_btn_add).performClick();
        await(() -> row(videos, 0).findViewById(R.id.video_btn_add).getVisibility() == View.INVISIBLE);
        assertEquals(List.of("video 26"), serverFavorites());

        ((ListView) activity.findViewById(R.id.main_drawer_list)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout topDownloads = (LinearLayout) activity.findViewById(R.id.charts_layout_top_downloads);
        ((LinearLayout) topDownloads.getChildAt(0)).getChildAt(0).performClick();
        // The row click only records an intent; open builds and sets up ChartsActivity so it is
        // destroyed after the test.
        ChartsActivity chart = open(ChartsActivity.class, shadowOf(activity).getNextStartedActivity());
        ListView songs = (ListView) chart.findViewById(R.id.charts_list_audio);
        await(() -> songs.getAdapter().getCount() == 10);
        // The test does not fix which song heads the chart, so its id is read from the row's tag.
        Object songId = row(songs, 0).getTag(R.id.audio_id);
        addButton(songs, 0).performClick();
        await(() -> addButton(songs, 0).getVisibility() == View.INVISIBLE);
        // "song" sorts before "video", so the chart's song comes first.
        assertEquals(List.of("song " + songId, "video 26"), serverFavorites());
    }

    private static View addButton(ListView list, int position) {
        // row builds a fresh view on each call, so each await re-reads the button's current state.
        return row(list, position).findViewById(R.id.audio_btn_favorites);
    }

    /** The count on the action bar's favorites item, or null while it shows none. */
    private static String badge(Activity activity) {
        View item = MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_favorites));
        View badge = item == null ? null : item.findViewWithTag("UIUtils.favoritesBadge");
        return badge == null ? null : ((TextView) badge).getText().toString();
    }
}
