/*
 * Reacts to the system broadcast sent when audio output is about to switch to the speaker, such as
 * when headphones are unplugged, by showing a toast and starting the app's audio service with its
 * pause action.
 */
package com.lannetec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lannetec.android.service.AudioPlayerService;

public class AudioIntentReceiver extends BroadcastReceiver {

    private final String TAG = "Latino Music audio service";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Headphones disconnected.");

            // Tell the audio service to pause playback.
            Intent musicIntent = new Intent(AudioPlayerService.ACTION_PAUSE);
            // Binding the intent to this app's package makes it explicit, which recent Android
            // versions require for startService.
            musicIntent.setPackage(context.getPackageName());
            context.startService(musicIntent);
        }
    }
}
