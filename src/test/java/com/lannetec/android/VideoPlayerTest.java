/*
 * Robolectric tests of the video player screen that a tap on a video feed row opens. openVideo
 * clicks the first row and checks that the started intent names VideoViewActivity. It registers
 * ShadowMediaPlayer media info for the URL it builds from the row's video id and the saved user
 * email and token, with a 60 000 ms length and a 500 ms preparation delay, and then sets the
 * activity up from that intent. Robolectric creates no real surface, so surface() calls the
 * surface callbacks directly. The tests check the loading spinner, the touch-shown controls, the
 * position label, and that the player is released at END state after Back and destroy.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.video.VideoControllerView;
import com.lannetec.android.ui.video.VideoViewActivity;
import com.lannetec.android.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class VideoPlayerTest extends AppTestBase {

    @Test
    public void videoRowOpensThePlayerWhichPlaysAndShowsControls() throws Exception {
        ActivityController<VideoViewActivity> screen = openVideo();
        VideoViewActivity video = screen.get();
        View spinner = video.findViewById(R.id.video_progress);
        ViewGroup container = video.findViewById(R.id.videoSurfaceContainer);
        // The spinner shows until the player is prepared. One idle second passes the 500 ms
        // preparation delay.
        surface(video, true);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idleFor(1);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());

        // The controls are the container's second child and stay hidden until the screen is
        // touched.
        VideoControllerView controls = (VideoControllerView) container.getChildAt(1);
        assertEquals(View.GONE, controls.getVisibility());
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // In the controller's bar, child 0 is play/pause, child 1 the position and child 3 the
        // total length.
        ViewGroup bar = (ViewGroup) controls.getChildAt(0);
        ImageButton playPause = (ImageButton) bar.getChildAt(0);
        TextView position = (TextView) bar.getChildAt(1);
        assertEquals(R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        idleFor(1);
        String shown = position.getText().toString();
        // The 60000 ms length set in openVideo is shown as "1:00".
        assertEquals("1:00", ((TextView) bar.getChildAt(3)).getText().toString());
        idleFor(1);
        assertNotEquals(shown, position.getText().toString());

        playPause.performClick();
        assertEquals(R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // While paused, the position label stays the same over two more seconds.
        idleFor(1);
        shown = position.getText().toString();
        idleFor(2);
        assertEquals(shown, position.getText().toString());

        // Back: the screen's player is released, and nothing asks it for progress afterwards.
        playPause.performClick();
        MediaPlayer player = player(video);
        video.onBackPressed();
        screen.pause().stop().destroy();
        // END is the state ShadowMediaPlayer reports after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Five idle seconds let any scheduled progress update run after the release.
        idleFor(5);
    }

    @Test
    public void comingBackAfterHomePlaysTheSameVideoAgain() throws Exception {
        ActivityController<VideoViewActivity> screen = openVideo();
        VideoViewActivity video = screen.get();
        surface(video, true);
        idleFor(1);
        DataSource source = shadowOf(player(video)).getDataSource();
        // Pause and stop, then the surface is destroyed, as when the user goes Home.
        screen.pause().stop();
        surface(video, false);
        screen.restart().resume();
        surface(video, true);
        // With the new surface the spinner shows again while the player prepares.
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_progress).getVisibility());
        idleFor(1);
        MediaPlayer again = player(video);
        // The player read now may be a different object, so the test compares data sources to
        // prove it is the same video.
        assertEquals(source, shadowOf(again).getDataSource());
        assertTrue(again.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.video_progress).getVisibility());
        ViewGroup container = video.findViewById(R.id.videoSurfaceContainer);
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());

        video.onBackPressed();
        screen.pause().stop().destroy();
        // This is the player created after coming back; that one is released on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
    }

    /** Signs in, taps the video feed's first row and opens the player screen it starts. */
    private ActivityController<VideoViewActivity> openVideo() throws Exception {
        MainActivity main = openVideoFeed();
        ListView list = (ListView) main.findViewById(R.id.main_feed_list_video);
        // populateItems lays out the list so that getChildAt(0) gives a real row view to click.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        // This is the URL the screen is expected to request. ShadowMediaPlayer only plays a data
        // source that has media info: here a 60 000 ms length and a 500 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.videohub.example/api/content/video/"
                + row.getTag(R.id.video_id) + "?user_email=" + Uri.encode(EMAIL)
                + "&user_token=" + Prefs.getStringProperty(app, R.string.key_user_token)),
                new ShadowMediaPlayer.MediaInfo(60000, 500));
        // setup runs the activity through create, start and resume, so the test begins with the
        // screen shown.
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
    }

    /** Tells the screen's surface callbacks that its surface was created or destroyed. */
    private static void surface(VideoViewActivity video, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.videoSurface))
                .getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told, as the screen may register more
        // than one.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private static MediaPlayer player(VideoViewActivity video) throws Exception {
        return (MediaPlayer) field(video, "player");
    }
}
