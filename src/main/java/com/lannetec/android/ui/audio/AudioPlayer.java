package com.lannetec.android.ui.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lannetec.android.service.AudioPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio player class. This class facilitate the use of the audio player service
 * to any activity.
 */
public class AudioPlayer {

    /**
     * Single shared instance; it keeps the application context of the first caller, so that no
     * activity outlives its screen.
     */
    private static AudioPlayer instance;

    private Context context;
    private List<Integer> queue;

    /**
     * Message handler for the audio player service messages
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            // Play progress carries progress and remain in the data bundle, stream progress a
            // buffer percent in obj, playing and paused a track id in obj, and playback status is
            // the reply to refreshStatus. Codes not listed return false, so the message counts as
            // not handled.
            switch (msg.what) {
                case AudioPlayerService.MSG_AUDIO_PLAY_PROGRESS:
                    Bundle bundle = msg.getData();
                    int progress = bundle.getInt("progress");
                    int remain = bundle.getInt("remain");
                    // Every branch that reaches playerCallback requires setCallback to have been
                    // called before the service sends messages.
                    playerCallback.onTrackPlayed(progress, remain);
                    break;
                case AudioPlayerService.MSG_AUDIO_STREAM_PROGRESS:
                    int percent = (Integer) msg.obj;
                    playerCallback.onTrackBuffered(percent);
                    break;
                // The track duration is consumed without calling any callback.
                case AudioPlayerService.MSG_AUDIO_TRACK_DURATION:
                    break;
                case AudioPlayerService.MSG_AUDIO_TRACK_STOPPED:
                    playerCallback.onPlaybackStopped();
                    break;
                case AudioPlayerService.MSG_AUDIO_TRACK_PLAYING:
                    playerCallback.onPlaybackStarted((Integer)msg.obj);
                    break;
                case AudioPlayerService.MSG_AUDIO_TRACK_PAUSED:
                    playerCallback.onPlaybackPaused((Integer)msg.obj);
                    break;
                case AudioPlayerService.MSG_AUDIO_PLAYBACK_STATUS:
                    // Status reply to refreshStatus: the current track goes to the started or
                    // paused callback depending on isPlaying.
                    int currentTrack = msg.getData().getInt("current track");
                    boolean isPlaying = msg.getData().getBoolean("isPlaying");
                    if (isPlaying) {
                        playerCallback.onPlaybackStarted(currentTrack);
                    } else {
                        playerCallback.onPlaybackPaused(currentTrack);
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    Messenger messenger;

    AudioPlayerCallback playerCallback;

    /**
     * Audio player callback.
     * classes that implement this interface must implement the audio player actions.
     */
    public interface AudioPlayerCallback {
        public void onPlaybackStarted(int track);

        public void onTrackPlayed(int progress, int remaining);

        public void onTrackBuffered(int percent);

        public void onPlaybackStopped();

        public void onPlaybackPaused(int track);
    }

    /**
     * Gets the audio player instance.
     * @param context current context
     * @return audio player instance
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    private AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one; callbacks are delivered on that thread.
        this.messenger = new Messenger(new Handler(handlerCallback));
    }

    /**
     * Sets the callback instance to handle the service different messages.
     * @param callback the callback receiving the player events
     */
    public void setCallback(AudioPlayerCallback callback) {
        this.playerCallback = callback;
        // Old and new Messengers share handlerCallback, which reads playerCallback when a message
        // arrives, so replies reach the newest callback either way.
        this.messenger = new Messenger(new Handler(handlerCallback));
    }

    /**
     * Sets the current audio queue with a list of tracks which contains all the tracks.
     * @param queue the audio queue
     */
    public void setAudioQueue(List<Integer> queue) {
        this.queue = queue;
    }

    /**
     * Starts the audio player service.
     * @param trackId the track id to play
     */
    public void play(int trackId) {
        Intent i = new Intent(AudioPlayerService.ACTION_NEW);
        i.putExtra(AudioPlayerService.EXTRA_AUDIO_SERVICE_MESSENGER, messenger);
        i.setPackage(context.getPackageName());
        i.putExtra(AudioPlayerService.EXTRA_AUDIO_TRACK, trackId);
        // queue must be an ArrayList or null; any other List type fails this cast.
        i.putIntegerArrayListExtra(AudioPlayerService.EXTRA_AUDIO_SERVICE_QUEUE, (ArrayList<Integer>) queue);
        context.startService(i);
    }

    /**
     * Toggles the player. Play or pause action(s).
     */
    public void toggle() {
        Intent intent = new Intent(AudioPlayerService.ACTION_TOGGLE_PLAYBACK);
        // toggle, rewind and stop attach no messenger, so they get no direct reply; only play and
        // refreshStatus attach one.
        intent.putExtra(AudioPlayerService.EXTRA_COMMAND_FROM_UI, true);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Sends a message to the player service a ask for the current status that the audio
     * player service may has. If the audio player is already started, this method
     * calls the playback start callback.
     */
    public void refreshStatus() {
        Intent i = new Intent(AudioPlayerService.ACTION_STATUS);
        i.putExtra(AudioPlayerService.EXTRA_AUDIO_SERVICE_MESSENGER, messenger);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

    /**
     * Moves the playback progress to the given percentage.
     * @param percentage the target position in percent
     */
    public void rewind(int percentage) {
        Intent i = new Intent(AudioPlayerService.ACTION_REWIND);
        i.putExtra(AudioPlayerService.EXTRA_AUDIO_TRACK_REWIND_PROGRESS, percentage);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

    /**
     * Stops the player.
     */
    public void stop() {
        Intent i = new Intent(AudioPlayerService.ACTION_STOP);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }
}
