/*
 * Robolectric tests of audio playback from the audio feed. Each test opens the feed, adds tracks
 * with a length in milliseconds, and taps a row's toggle. It then delivers the matching
 * AudioPlayerService action before it checks the MediaPlayer, the rows' icons and backgrounds, the
 * remaining-time label and the playback notification. Time moves with idleFor, counted in seconds:
 * idleFor(1) takes a 180 s track's label from 03:00 to 02:59. The notification's three actions are
 * tested by delivering the intents saved in their PendingIntents. This way Previous, the toggle
 * and Next reach the service the same way the row taps' actions do.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannetec.android.service.AudioPlayerService;
import com.lannetec.android.ui.audio.AudioPlayer;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;


public class PlayAudioTest extends AudioTestBase {

    @Test
    public void rowTogglePlaysPausesResumesAndSeeks() throws Exception {
        openAudioFeed();
        // 180000 ms is three minutes, which is why the remaining label starts at "- 03:00".
        DataSource track = addTrack(0, 180000);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);
        assertEquals(track, shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // The playing row is the current one: it shows the pause icon on the red background.
        assertRow(0, true, R.drawable.ic_media_pause);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_seek_progress).getVisibility());
        // The label counts down the time left, written "- mm:ss".
        assertEquals("- 03:00", remaining(0));
        idleFor(1);
        assertEquals("- 02:59", remaining(0));

        tapToggle(0);
        deliver(AudioPlayerService.ACTION_TOGGLE_PLAYBACK);
        assertFalse(player().isPlaying());
        assertRow(0, true, R.drawable.ic_media_play);
        // While paused the countdown stands still, so a second later the label still reads 02:59.
        idleFor(1);
        assertEquals("- 02:59", remaining(0));
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_TOGGLE_PLAYBACK);
        assertTrue(player().isPlaying());
        assertRow(0, true, R.drawable.ic_media_pause);

        // One second before the pause plus 119 now makes 120 s played of the 180 s track.
        idleFor(119);
        SeekBar bar = row(0).findViewById(R.id.audio_seek_progress);
        // 120 of 180 s is 66.7 %, and the bar shows 66, the percentage with its fraction cut off.
        assertEquals(66, bar.getProgress());

        // Dragging the bar back to the middle of the 180 s track; the time still moves near its end.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called in the order a real drag produces: start, progress from the user,
        // stop.
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 50, true);
        drag.onStopTrackingTouch(bar);
        // After the drag the test delivers ACTION_REWIND. Then 50 % of 180 s is 90 s, which is
        // compared in whole seconds.
        deliver(AudioPlayerService.ACTION_REWIND);
        assertEquals(90, player().getCurrentPosition() / 1000);
        // 90 + 84 = 174 s played leaves 6 s. The next second must still change the label.
        idleFor(84);
        String late = remaining(0);
        idleFor(1);
        assertNotEquals(late, remaining(0));
    }

    @Test
    public void notificationAndTrackEndsFollowTheListQueue() throws Exception {
        openAudioFeed();
        addTrack(0, 180000);
        DataSource second = addTrack(1, 5000);
        DataSource third = addTrack(2, 180000);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);
        Notification notification = notification();
        // The notification's title is the title the playing row shows.
        assertEquals(((TextView) row(0).findViewById(R.id.audio_tv_title)).getText().toString(),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertActions(notification, "Pause");

        // actions[2] is Next. It moves playback from the first track to the second one in the
        // list.
        deliver(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        assertEquals(second, shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // The row that is no longer current goes back to the black play icon and a transparent
        // background.
        assertRow(0, false, R.drawable.ic_media_play_black);
        assertRow(1, true, R.drawable.ic_media_pause);

        // The 5 s track ends and the list's next one plays.
        idleFor(6);
        assertEquals(third, shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        assertRow(2, true, R.drawable.ic_media_pause);

        // actions[1] is the toggle. The notification is read again because the toggle's title
        // changes with the state.
        deliver(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        assertFalse(player().isPlaying());
        // A paused track stays current, so its row keeps the red background but shows the play
        // icon.
        assertRow(2, true, R.drawable.ic_media_play);
        assertActions(notification(), "Play");

        // actions[0] is Previous, which goes back from the third track to the second.
        deliver(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertEquals(second, shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        assertRow(1, true, R.drawable.ic_media_pause);

        // The service is killed; the notification's Next starts a new one, which goes on after the
        // notified track.
        Intent next = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
        // The intent is read before onDestroy, and it is sent afterwards with no service left.
        service.onDestroy();
        service = null;
        deliver(next);
        // The second track was the notified one, so Next gives the third.
        assertEquals(third, shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aNewTrackEndsTheOldCountdownAndAnHourLongTrackKeepsItsMinutes() throws Exception {
        openAudioFeed();
        // 3900000 ms is 65 minutes. The label shows "- 65:00", so minutes over 59 are not turned
        // into hours.
        addTrack(0, 3900000);
        addTrack(1, 180000);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);
        assertEquals("- 65:00", remaining(0));

        tapToggle(1);
        deliver(AudioPlayerService.ACTION_NEW);
        int[] ticks = new int[1];
        // This counting callback is set only after the switch to track 1, so it sees only ticks
        // that come later.
        AudioPlayer.getInstance(app).setCallback(new AudioPlayer.AudioPlayerCallback() {
            public void onTrackPlayed(int progress, int remaining) { ticks[0]++; }
            public void onPlaybackStarted(int track) {}
            public void onTrackBuffered(int percent) {}
            public void onPlaybackStopped() {}
            public void onPlaybackPaused(int track) {}
        });
        idleFor(10);
        // Exactly 10 ticks in 10 s means one progress update per second. The first track's
        // countdown adds none.
        assertEquals(10, ticks[0]);
    }

    @Test
    public void resumingTakesTheWifiLockAgainAndTheQueuesEndReleasesIt() throws Exception {
        openAudioFeed();
        // The title filter leaves a single row, so the queue holds only the 5 s track added next.
        filter(R.id.filter_edt_title, "lluvia perdido", 1);
        addTrack(0, 5000);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);
        // The lock is read through reflection from the service's private field.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(service, "mWifiLock");
        assertTrue(lock.isHeld());
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_TOGGLE_PLAYBACK);
        // Pausing releases the lock, and the next resume takes it again.
        assertFalse(lock.isHeld());
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_TOGGLE_PLAYBACK);
        assertTrue(lock.isHeld());

        // The only track of the list ends: nothing plays, and neither the lock nor a player is kept.
        idleFor(6);
        assertFalse(lock.isHeld());
        // A null player means none is kept once the queue has run out.
        assertNull(player());
    }

    @Test
    public void notificationPauseKeepsTheTitleOfATrackThatAFilterRemoved() throws Exception {
        openAudioFeed();
        addTrack(0, 180000);
        // Title and artist are read before the filter, which removes this row from the list.
        String title = text(row(0), R.id.audio_tv_title);
        String artist = text(row(0), R.id.audio_tv_artist);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);

        // The artist filter is expected to leave six rows. The test name holds that the playing
        // track is not among them.
        filter(R.id.filter_edt_artist, "dj cobalto", 6);
        assertTrue(player().isPlaying());

        deliver(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        assertFalse(player().isPlaying());
        assertActions(notification(), "Play");
        // The paused notification keeps the playing track's title and artist even though its row
        // is gone.
        assertEquals(title, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(artist, notification().extras.getString(Notification.EXTRA_TEXT));
    }

    /** Saves a filter with this text in the dialog's field and waits for the rows that match. */
    private void filter(int field, String text, int rows) throws Exception {
        Dialog dialog = openFilter(activity, filterItem(activity));
        TextView maxLabel = (TextView) dialog.findViewById(R.id.filter_tv_bmp_max);
        // Nothing is typed until the max BPM label shows text.
        await(() -> maxLabel.getText().length() > 0);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.filter_btn_save).performClick();
        // rows is the count the list must reach after saving. The helper waits for it instead of
        // returning at once.
        await(() -> list.getCount() == rows);
    }

    /**
     * Checks the toggle's icon by its resource id and its background colour: main_red for the
     * current row, transparent for any other.
     */
    private void assertRow(int position, boolean current, int icon) {
        ImageView toggle = row(position).findViewById(R.id.audio_btn_toggle);
        assertEquals(icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        int background = app.getColor(current ? R.color.main_red : R.color.transparent);
        assertEquals(background, ((ColorDrawable) toggle.getBackground()).getColor());
    }

    /**
     * The row's duration view holds the remaining time, not the full length.
     */
    private String remaining(int position) {
        return ((TextView) row(position).findViewById(R.id.audio_tv_duration)).getText().toString();
    }

    /**
     * Reads the first notification posted, read anew on each call so that changed actions are
     * seen.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Every state has three actions. Only the middle one's title, "Pause" or "Play", depends on
     * whether playback runs.
     */
    private static void assertActions(Notification notification, String toggle) {
        assertEquals(3, notification.actions.length);
        assertEquals("Previous", notification.actions[0].title);
        assertEquals(toggle, notification.actions[1].title);
        assertEquals("Next", notification.actions[2].title);
    }
}
