/*
 * Starts playback of the first audio row through AudioPlayerService, then checks two broadcasts. A
 * headset-plug intent given straight to AudioIntentReceiver starts no service. The system's
 * becoming-noisy broadcast starts the pause action, which stops the player.
 */
package com.lannetec.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lannetec.android.receiver.AudioIntentReceiver;
import com.lannetec.android.service.AudioPlayerService;

import org.junit.Test;

public class HeadphonesTest extends AudioTestBase {

    @Test
    public void unpluggingHeadphonesPausesPlayback() throws Exception {
        openAudioFeed();
        // Registers a 180-second stream under the row's URL, so the player has media to prepare.
        addTrack(0, 180000);
        tapToggle(0);
        deliver(AudioPlayerService.ACTION_NEW);
        assertTrue(player().isPlaying());
        // Clears the record of started services, so the null check below sees only what the
        // receiver starts.
        shadowOf(app).clearStartedServices();

        new AudioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast runs on the main looper, so it must be handled before the pause intent is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        deliver(AudioPlayerService.ACTION_PAUSE);
        assertFalse(player().isPlaying());
    }
}
