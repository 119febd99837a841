/*
 * Plays one video, chosen by an id passed in the intent, streamed from a URL that carries the
 * stored user credentials. On Honeycomb and later a MediaPlayer renders into a SurfaceView with
 * VideoControllerView controls. On older versions a VideoView with a MediaController plays it
 * instead. On the newer path initNewVideoView creates the player and sets its source,
 * surfaceCreated attaches the display and starts preparing, and onPrepared wires the controls and
 * starts playback. The player is released when its surface or the activity is destroyed. The
 * player, controller and url fields are shared across these steps, and surfaceCreated rebuilds the
 * player when it is null.
 */
package com.lannetec.android.ui.video;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lannetec.android.R;
import com.lannetec.android.util.Prefs;

import java.io.IOException;

public class VideoViewActivity extends Activity {

    public static final String EXTRA_VIDEO_ID = "video_id";

    private VideoView videoView;

    SurfaceView videoSurface;
    MediaPlayer player;
    VideoControllerView controller;
    private String url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A brightness of 1F sets this window to full brightness, and the flag below keeps the
        // screen on while the video shows.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_view);

        // If the extra is missing, 0 is used as the video id.
        int videoId = getIntent().getIntExtra(EXTRA_VIDEO_ID, 0);
        // setDataSource(Context, Uri) takes no request headers, so the stored user email (encoded:
        // it may hold a plus sign) and token are appended as query parameters.
        String credentials = "?user_email=" + Uri.encode(Prefs.getStringProperty(VideoViewActivity.this, R.string.key_user_email)) +
                    "&user_token=" + Prefs.getStringProperty(VideoViewActivity.this, R.string.key_user_token);
        url = "https://www.videohub.example/api/content/video/" + videoId + credentials;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initNewVideoView(url);
        } else {
            initOldVideoView(url);
        }
    }

    /**
     * VideoView manages its own surface and preparation. preparedListener only hides the progress
     * here, because its Honeycomb branch does not run on this path.
     */
    private void initOldVideoView(String url) {
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setVideoURI(Uri.parse(url));
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(preparedListener);
        videoView.start();
    }

    /**
     * initNewVideoView registers this callback. A data source must already be set before
     * prepareAsync runs here.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Back after Home or the power button, the surface comes again without its player:
            // the video is opened anew and plays from the start.
            if (player == null) {
                findViewById(R.id.video_progress).setVisibility(View.VISIBLE);
                initNewVideoView(url);
            }
            // The display has to be attached before prepareAsync so that the prepared player
            // renders into this surface.
            player.setDisplay(holder);
            player.prepareAsync();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Losing the surface releases the player, which leaves it null for the next
            // surfaceCreated.
            releasePlayer();
        }
    };

    /**
     * The player goes with its surface or its screen. The controls are detached first, which
     * stops their progress updates; release drops a preparation still running.
     */
    private void releasePlayer() {
        if (player != null) {
            ((ViewGroup) findViewById(R.id.videoSurfaceContainer)).removeView(controller);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If surfaceDestroyed already released the player, it is null here and nothing runs a
        // second time.
        releasePlayer();
    }

    private void initNewVideoView(String url) {
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        final SurfaceHolder videoHolder = videoSurface.getHolder();
        if (videoHolder != null) {
            videoHolder.addCallback(surfaceCallback);
        }

        // The player only gets its source here. Preparation waits until surfaceCreated supplies a
        // display.
        player = new MediaPlayer();
        controller = new VideoControllerView(this);

        // Exceptions are only printed. In that case the player has no source and onPrepared never
        // hides the progress.
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, Uri.parse(url));
            player.setOnPreparedListener(preparedListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every call reads the current player field, so the controls follow a player rebuilt in
     * surfaceCreated. The controls are only wired once the player is prepared.
     */
    private VideoControllerView.MediaPlayerControl controlsListener = new VideoControllerView.MediaPlayerControl() {
        @Override
        public void start() {
            player.start();
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            player.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // The control always reports no buffered part, forbids seeking in both directions and
            // claims full-screen, and the full-screen toggle does nothing.
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public boolean isFullScreen() {
            return true;
        }

        @Override
        public void toggleFullScreen() {
            //ignore
        }
    };


    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The controller and SurfaceView container exist only on the newer path. The progress
            // view is hidden on both paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                controller.setMediaPlayer(controlsListener);
                controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
                player.start();
                findViewById(R.id.videoSurfaceContainer).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.video_progress).setVisibility(View.GONE);
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On the older path controller stays null, so a touch shows nothing. Returning false
        // leaves the event unconsumed.
        if (controller != null) {
            controller.show();
        }
        return false;
    }

}
