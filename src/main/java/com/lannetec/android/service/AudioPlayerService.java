package com.lannetec.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lannetec.android.R;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.Prefs;
import com.lannetec.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a queue of audio tracks streamed from the server.
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = "AudioPlayerService";

    public static final String EXTRA_COMMAND_FROM_UI = "audioplayer.extra.from_ui";
    public static final String ACTION_STOP = "audioplayer.action.STOP";
    public static final String ACTION_PAUSE = "audioplayer.action.PAUSE";
    public static final String ACTION_PLAY = "audioplayer.action.PLAY";
    public static final String ACTION_NEW = "audioplayer.action.NEW";
    public static final String ACTION_STATUS = "audioplayer.action.STATUS";
    public static final String ACTION_REWIND = "audioplayer.action.REWIND";
    public static final String ACTION_TOGGLE_PLAYBACK = "audioplayer.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PREV = "audioplayer.action.PREV";
    public static final String ACTION_NEXT = "audioplayer.action.NEXT";

    private static final int NOTIFICATION_ID = 100500;

    AudioManager mAudioManager;

    public static final String EXTRA_AUDIO_SERVICE_QUEUE = "audioplayer.extra.queue";
    public static final String EXTRA_AUDIO_TRACK = "audioplayer.extra.trackId";
    public static final String EXTRA_AUDIO_TRACK_REWIND_PROGRESS = "audioplayer.extra.rewind";
    public static final String EXTRA_AUDIO_SERVICE_MESSENGER = "audioplayer.extra.messenger";

    /**
     * Message.what codes sent to the UI's Messenger.
     */
    public static final int MSG_AUDIO_PLAY_PROGRESS = 1000;
    public static final int MSG_AUDIO_STREAM_PROGRESS = 1001;
    public static final int MSG_AUDIO_TRACK_DURATION = 1002;
    public static final int MSG_AUDIO_TRACK_STOPPED = 1003;
    public static final int MSG_AUDIO_TRACK_FINISHED = 1004;
    public static final int MSG_AUDIO_TRACK_PLAYING = 1005;
    public static final int MSG_AUDIO_TRACK_PAUSED = 1006;
    public static final int MSG_AUDIO_PLAYBACK_STATUS = 1007;

    /**
     * Preparing lasts from prepareAsync until onPrepared.
     */
    enum TrackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }


    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        Focused           // we have full audio focus
    }

    // Whether the current command came from the UI; decides whether pausing
    // hides or shows the notification.
    private boolean isFromUI;

    WifiManager.WifiLock mWifiLock;

    private Timer mTimer;

    private int mTotalDuration;

    private List<Integer> queue;
    private int currentTrack;
    // The track whose title and artist the notification shows.
    private int notifiedTrack;
    private String notifiedTitle;
    private String notifiedArtist;

    Messenger mMessenger;

    /**
     * Sends a play-progress message to the UI once a second while a track plays.
     */
    private class Timer {
        private CountDownTimer mTimer;

        public void pause() {
            if(mTimer != null) {
                mTimer.cancel();
            }
        }

        public void start(int duration) {
            // Every start builds a new countdown of the full track length that ticks once a
            // second. Each tick reads the player position and does not count down by itself.
            mTimer = new CountDownTimer(duration * Constants.SECOND, Constants.SECOND) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The player can be released and nulled while a countdown is still running, so
                    // the tick cancels itself.
                    if (mPlayer == null) {
                        cancel();
                    } else {
                        int currentSec  = Utils.durationToSec(mPlayer.getCurrentPosition());
                        // Percent of the track played, from whole seconds. For example, 45 s into
                        // a 180 s track gives 45 * 100 / 180 = 25.
                        int progress = currentSec * 100 / mTotalDuration;
                        // Unlike progress, remain is in milliseconds, because it comes straight
                        // from the player.
                        int remain = mPlayer.getDuration() - mPlayer.getCurrentPosition();
                        Bundle data = new Bundle();
                        data.putInt("remain", remain);
                        data.putInt("progress", progress);
                        Log.d(TAG, "Playback progress -> " + progress);
                        if(mMessenger != null) {
                            Message msg = Message.obtain();
                            if (msg == null) {
                                return;
                            }
                            msg.what = MSG_AUDIO_PLAY_PROGRESS;
                            msg.setData(data);
                            try {
                                mMessenger.send(msg);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Unable to increment progress!", e);
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    cancel();
                }
            }.start();
        }

        /**
         * Nulling the countdown makes a later pause() a no-op.
         */
        public void stop() {
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "debug: Creating service");

        // A full Wi-Fi lock keeps the radio up while the stream plays with the screen off.
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTimer = new Timer();
    }

    TrackState mState = TrackState.Stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The queue is taken from a start intent only when none is held yet, with the track that
        // the notification showed. ACTION_NEW always replaces both.
        if(queue == null) {
            queue = intent.getIntegerArrayListExtra(EXTRA_AUDIO_SERVICE_QUEUE);
            currentTrack = intent.getIntExtra(EXTRA_AUDIO_TRACK, currentTrack);
        }
        // This is reset on every command. The notification's own intents never set it, so they
        // count as not from the UI.
        isFromUI = intent.getBooleanExtra(EXTRA_COMMAND_FROM_UI, false);

        if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
        else if (action.equals(ACTION_PLAY)) processPlayRequest();
        else if (action.equals(ACTION_PAUSE)) processPauseRequest();
        else if (action.equals(ACTION_STOP)) processStopRequest();
        else if (action.equals(ACTION_NEW)) processNewRequest(intent);
        else if (action.equals(ACTION_STATUS)) sendStatusMessage();
        else if (action.equals(ACTION_REWIND)) processRewindRequest(intent);
        else if (action.equals(ACTION_PREV)) processPrevRequest();
        else if (action.equals(ACTION_NEXT)) processNextRequest();

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    void processTogglePlaybackRequest() {
        // Preparing falls through to pause, which acts only in Playing. So a toggle while a track
        // is loading does nothing.
        if (mState == TrackState.Paused || mState == TrackState.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        tryToGetAudioFocus();
        if (mState == TrackState.Stopped) {
            playTrack();// player is stopped, start the first stream
        } else if(mState == TrackState.Paused) { // player paused, play the stream.
            // Resuming takes the Wi-Fi lock that the pause released and restarts the progress timer
            // for the full track length. Play in Preparing or Playing only repeats the playing
            // message.
            mState = TrackState.Playing;
            configAndStartMediaPlayer();
            mWifiLock.acquire();
            mTimer.start(mTotalDuration);
        }
        sendPlayingMessage();
    }

    void processPauseRequest() {
        if (mState == TrackState.Playing) {
            mState = TrackState.Paused;
            mPlayer.pause();
            // The player is kept, so a later play resumes from the same position. Only the Wi-Fi
            // lock and foreground state are dropped.
            relaxResources(false);
            mTimer.pause();
            sendPauseMessage();
        }
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    void processStopRequest(boolean force) {
        // force lets a stop also run from Stopped or Preparing. stopSelf then leads to onDestroy,
        // which repeats the cleanup.
        if (mState == TrackState.Playing || mState == TrackState.Paused || force) {
            mState = TrackState.Stopped;
            /** Stop the player and reset it's value */
            relaxResources(true);
            giveUpAudioFocus();
            mTimer.stop();
            /** Remove the notification and stop the service */
            hideNotification();
            stopSelf();
        }
    }

    void processRewindRequest(Intent intent) {
        int progress = intent.getIntExtra(EXTRA_AUDIO_TRACK_REWIND_PROGRESS, 0);
        // Converts a percent into seconds of the track. For example, 30% of a 200 s track is 60 s,
        // which is then passed as 60000 ms.
        int sec = (mTotalDuration * progress / 100);
        // Seeking is ignored while Stopped or Preparing, since the player has no prepared source
        // then.
        if (mState == TrackState.Playing || mState == TrackState.Paused) {
            mPlayer.seekTo(sec * Constants.SECOND);
        }
        // The countdown lasts one track length from its start, so after a backward seek it would
        // end before the track does. Restarting it keeps the progress ticking to the end.
        if (mState == TrackState.Playing) {
            mTimer.pause();
            mTimer.start(mTotalDuration);
        }
    }

    void processNewRequest(Intent intent) {
        currentTrack = intent.getIntExtra(EXTRA_AUDIO_TRACK, 0);
        queue = intent.getIntegerArrayListExtra(EXTRA_AUDIO_SERVICE_QUEUE);
        mMessenger = (Messenger) intent.getParcelableExtra(EXTRA_AUDIO_SERVICE_MESSENGER);
        // This covers every state except Preparing. A new request during loading only records the
        // track, queue and messenger; the track that is loading keeps playing.
        if (mState == TrackState.Playing || mState == TrackState.Paused || mState == TrackState.Stopped) {
            tryToGetAudioFocus();
            playTrack();
        }
    }

    void processPrevRequest() {
        // queue holds track ids, and indexOf takes an Object, so currentTrack is boxed and
        // searched by value, not used as a position. An id not in the queue gives -1, so prev does
        // nothing.
        int currentPosition = queue.indexOf(currentTrack);
        if(currentPosition > 0) {
            currentTrack = queue.get(currentPosition - 1);
            tryToGetAudioFocus();
            // Pauses the current track and reports the pause before playTrack resets the player
            // for the new one.
            processPauseRequest();
            playTrack();
        }
    }

    void processNextRequest() {
        // If currentTrack is not in the queue, indexOf gives -1, so any non-empty queue passes
        // this check and plays its first entry.
        int currentPosition = queue.indexOf(currentTrack);
        if(currentPosition < queue.size() - 1) {
            currentTrack = queue.get(currentPosition + 1);
            tryToGetAudioFocus();
            processPauseRequest();
            playTrack();
        }
    }

    void relaxResources(boolean releaseMediaPlayer) {
        stopForeground(true); // Service is no longer necessary. Will be started again if needed.

        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // Release only a lock that is held: releasing an unheld WifiLock throws.
        if (mWifiLock.isHeld()) mWifiLock.release(); // we're not going to play anymore, so we can release the lock.
    }
    /*****************************************
     * AudioPlayerService playback control implementation
     *******************************************/
    void playTrack() {
        // Stopped is set first, so a failing setDataSource leaves the service Stopped and not
        // Preparing.
        mState = TrackState.Stopped;
        relaxResources(false); // release everything except MediaPlayer
        mTimer.stop(); // the previous track's countdown; onPrepared starts this one's

        try {
            createMediaPlayerIfNeeded();
            // The user's email (encoded: it may hold a plus sign) and token go to the server as
            // query parameters. The logged URL leaves them out.
            String authorization = "?user_email=" + Uri.encode(Prefs.getStringProperty(this, R.string.key_user_email))
                    + "&user_token=" + Prefs.getStringProperty(this, R.string.key_user_token);
            Log.i(TAG, "Playing from URL/path: https://www.audio-pool.example//content/audio/" + currentTrack);

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource("https://www.audio-pool.example/api/content/audio/" + currentTrack + authorization);

            mState = TrackState.Preparing;
            // The UI and notification are told about the track while it is still loading. With the
            // state at Preparing, the notification shows a pause button.
            sendPlayingMessage();

            // Playback starts later in onPrepared.
            mPlayer.prepareAsync(); // prepare async to not block main thread

            // Reached only when setDataSource succeeded. The lock is held until relaxResources.
            mWifiLock.acquire();
        } catch (IOException ex) {
            Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            sendStopMessage();
        }
    }

    /** Creates a new MediaPlayer instance and sets up its onPrepared, onCompletion, onError
     * and onBufferingUpdate Listeners according to our needs
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // when it's done playing and about buffering progress:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
        } else
            mPlayer.reset();
    }

    /** Configures MediaPlayer with current AudioFocus value (Whether we should play louder or
     * softer according to audio focus).
     * Starts MediaPlayer if needed
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause, even if mState
            // is State.Playing. But we stay in the Playing state so that we know we have to resume
            // playback once we get the focus back.
            if (mPlayer.isPlaying()) mPlayer.pause();
            return;
        }
        else { // we have audio focus:
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud
            if (!mPlayer.isPlaying()) mPlayer.start(); // we was paused - start it again
        }
    }

    MediaPlayer mPlayer = null;

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        mState = TrackState.Stopped;
        mTimer.stop();
        relaxResources(true);
        giveUpAudioFocus();
        Log.d(TAG, "Audio service stopped!");
        sendStopMessage();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding. Replies go through the Messenger passed with ACTION_NEW.
        return null;
    }

    /** Request and abandon audio focus for music playback */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /** Current Audio Focus value */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                // Only a track meant to be playing is resumed on gain. A track the user paused
                // stays paused.
                if (mState == TrackState.Playing) configAndStartMediaPlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // A transient loss is handled like a full loss. Playback pauses and resumes on the
            // next gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AudioFocus.NoFocusNoDuck;
                if (mPlayer != null && mPlayer.isPlaying()) {
                    configAndStartMediaPlayer();
                }
                break;
        }
    }

    void tryToGetAudioFocus() {
        // Focus is requested only when it is not already held.
        if (mAudioFocus != AudioFocus.Focused && requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && abandonFocus()) mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        // The media player is done preparing. That means we can start playing.
        mState = TrackState.Playing;
        // mTotalDuration holds whatever Utils.durationToSec returns. Timer.start and the rewind
        // math treat it as seconds.
        mTotalDuration = Utils.durationToSec(player.getDuration());

        if(mMessenger != null) {
            Message msg = Message.obtain();
            // obj carries a boxed Integer, so the receiving Messenger has to live in the same
            // process.
            msg.obj = mTotalDuration;
            msg.what = MSG_AUDIO_TRACK_DURATION;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send total duration!", e);
                e.printStackTrace();
            }
        }

        // Without audio focus this does not start the player, but the state stays Playing. A later
        // focus gain then starts it.
        configAndStartMediaPlayer();
        mTimer.start(mTotalDuration);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (mMessenger != null) {
            Message finish = Message.obtain();
            finish.what = MSG_AUDIO_TRACK_FINISHED;
            try {
                mMessenger.send(finish);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mTimer.stop();
        // Unlike next, an id missing from the queue (-1) ends playback here instead of jumping to
        // the first entry.
        int currentPos = queue.indexOf(currentTrack);
        if(currentPos > -1 && currentPos < queue.size() - 1) {
            currentTrack = queue.get(currentPos + 1);
            // On completion the service moves to the next queued id. After the last one it reports
            // a stop and, as on an error, lets go of the player, the Wi-Fi lock and audio focus.
            playTrack();
        } else {
            sendStopMessage();
            mState = TrackState.Stopped;
            relaxResources(true);
            giveUpAudioFocus();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
                Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        mState = TrackState.Stopped;
        sendStopMessage();
        relaxResources(true);
        giveUpAudioFocus();
        mTimer.stop();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true; // true indicates we handled the error
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "current percent - " + percent);
        if(mMessenger != null) {
            Message msg = Message.obtain();
            msg.obj = percent;
            msg.what = MSG_AUDIO_STREAM_PROGRESS;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to increment progress!", e);
                e.printStackTrace();
            }
        }
    }

    private void sendStopMessage() {
        if(mMessenger != null) {
            Message msg = Message.obtain();
            if (msg == null) {
                return;
            }
            msg.what = MSG_AUDIO_TRACK_STOPPED;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send \"Stopped\" message!", e);
                e.printStackTrace();
            }
        }
    }

    private void sendPauseMessage() {
        if(mMessenger != null) {
            Message msg = Message.obtain();
            if (msg == null) {
                return;
            }
            msg.what = MSG_AUDIO_TRACK_PAUSED;
            msg.obj = currentTrack;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send \"Stopped\" message!", e);
                e.printStackTrace();
            }
        }
        // A pause from the UI removes the notification. A pause from the notification keeps it and
        // redraws it with a play button.
        if(isFromUI) {
            hideNotification();
        } else {
            showNotification();
        }
    }

    private void sendPlayingMessage() {
        if(mMessenger != null) {
            Message msg = Message.obtain();
            if (msg == null) {
                return;
            }
            msg.what = MSG_AUDIO_TRACK_PLAYING;
            msg.obj = currentTrack;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send \"Stopped\" message!", e);
                e.printStackTrace();
            }
        }
        showNotification();
    }

    private void sendStatusMessage() {
        if(mMessenger != null) {
            boolean isPlaying = false;
            if(mPlayer != null) {
                isPlaying = mPlayer.isPlaying();
            }
            Message msg = Message.obtain();
            if (msg == null) {
                return;
            }
            msg.what = MSG_AUDIO_PLAYBACK_STATUS;
            Bundle data = new Bundle();
            // Receivers have to use these exact keys, including the space in "current track".
            data.putInt("current track", currentTrack);
            data.putBoolean("isPlaying", isPlaying);
            msg.setData(data);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send \"Stopped\" message!", e);
                e.printStackTrace();
            }
        }
    }

    private void showNotification() {
        // Notification.Builder with build() and action buttons needs API 16. Older devices get the
        // compat notification without buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            showNewNotification();
        } else {
            showOldNotification();
        }
    }

    private void hideNotification() {
        NotificationManager notifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(NOTIFICATION_ID);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNewNotification() {
        Notification.Builder builder = new Notification.Builder(this);

        Intent toggleIntent = new Intent(this, AudioPlayerService.class);
        toggleIntent.setAction(ACTION_TOGGLE_PLAYBACK);
        // All three service intents use request code 0. They stay distinct PendingIntents because
        // their actions differ, and each rebuild cancels the previous one.
        PendingIntent piToggle = PendingIntent.getService(this, 0, toggleIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Previous and next carry the queue and the track, for a service that they start anew.
        Intent prevIntent = new Intent(this, AudioPlayerService.class);
        prevIntent.setAction(ACTION_PREV);
        prevIntent.putIntegerArrayListExtra(EXTRA_AUDIO_SERVICE_QUEUE, (ArrayList<Integer>) queue);
        prevIntent.putExtra(EXTRA_AUDIO_TRACK, currentTrack);
        PendingIntent piPrev = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent nextIntent = new Intent(this, AudioPlayerService.class);
        nextIntent.setAction(ACTION_NEXT);
        nextIntent.putIntegerArrayListExtra(EXTRA_AUDIO_SERVICE_QUEUE, (ArrayList<Integer>) queue);
        nextIntent.putExtra(EXTRA_AUDIO_TRACK, currentTrack);
        PendingIntent piNext = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // This looks up the track row by id for the title and artist shown in the notification.
        // A reload of the list (a filter, say) can remove the row while its track plays; the
        // notification then keeps what it showed for that track, and shows none for another.
        String selection = "id = " + currentTrack;
        Cursor cursor =
                getContentResolver().query(LatinoMusicContract.Audio.CONTENT_URI, null, selection, null, null);
        if (cursor.moveToFirst()) {
            notifiedTitle = cursor.getString(cursor.getColumnIndex("title"));
            notifiedArtist = cursor.getString(cursor.getColumnIndex("artist"));
            notifiedTrack = currentTrack;
        } else if (notifiedTrack != currentTrack) {
            notifiedTitle = notifiedArtist = null;
        }
        cursor.close();

        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentTitle(notifiedTitle);
        builder.setContentText(notifiedArtist);
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.text_prev), piPrev);
        // Preparing and Playing show pause; Paused and Stopped show play.
        if(mState == TrackState.Paused || mState == TrackState.Stopped) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.text_play), piToggle);
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.text_pause), piToggle);
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.text_next), piNext);

        NotificationManager notifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = builder.build();
        // Assigning the flags replaces them with FLAG_NO_CLEAR, so the notification survives
        // clear-all. Only hideNotification removes it.
        noti.flags = Notification.FLAG_NO_CLEAR;
        notifyManager.notify(NOTIFICATION_ID, noti);
    }

    private void showOldNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play);

        String selection = "id = " + currentTrack;
        Cursor cursor =
                getContentResolver().query(LatinoMusicContract.Audio.CONTENT_URI, null, selection, null, null);
        cursor.moveToFirst();
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        cursor.close();

        builder.setContentTitle(title);
        builder.setContentText(artist);

        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager notifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }
}
