package com.lannetec.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lannetec.android.service.AudioPlayerService;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main feed's audio list and the AudioPlayerService its rows start, for the player tests. */
abstract class AudioTestBase extends AppTestBase {
    protected MainActivity activity;
    protected ListView list;
    protected AudioPlayerService service;
    private int startId;

    /** Signs in, opens MainActivity and waits for the audio feed's first rows. */
    protected void openAudioFeed() throws Exception {
        signIn();
        activity = open(MainActivity.class, null);
        await(() -> (list = (ListView) activity.findViewById(R.id.main_feed_list_audio)) != null
                && list.getAdapter() != null && list.getAdapter().getCount() > 3);
    }

    /** The bound row at this position, after laying out the list. */
    protected View row(int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Registers the stream of the row's track under the URL AudioPlayerService.playTrack builds. */
    protected DataSource addTrack(int position, int durationMs) {
        DataSource source = DataSource.toDataSource("https://www.audio-pool.example/api/content/audio/"
                + row(position).getTag(R.id.audio_id) + "?user_email=" + Uri.encode(EMAIL)
                + "&user_token=" + Prefs.getStringProperty(app, R.string.key_user_token));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return source;
    }

    protected void tapToggle(int position) {
        row(position).findViewById(R.id.audio_btn_toggle).performClick();
    }

    /** Hands the next service intent the app started with this action to the service. */
    protected void deliver(String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(action + " was not started", intent);
        } while (!action.equals(intent.getAction()));
        deliver(intent);
    }

    /** Runs the intent on the one service instance, creating it for the first one. */
    protected void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(AudioPlayerService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MediaPlayer player() throws Exception {
        return (MediaPlayer) field(service, "mPlayer");
    }
}
