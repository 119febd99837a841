/*
 * Opens the video feed and checks the first row's text fields and its thumbnail. The thumbnail's
 * URL and image loader are read through reflection from NetworkImageView. The test then asks the
 * adapter for a row near the end of the first 20 and waits until the list holds all 26 videos.
 * This shows that asking for a late row loads the next page.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lannetec.android.ui.MainActivity;

import org.junit.Test;

public class VideoFeedTest extends AppTestBase {

    @Test
    public void videoTabListsVideosWithThumbnailsAndPages() throws Exception {
        MainActivity activity = openVideoFeed();
        ListView list = (ListView) activity.findViewById(R.id.main_feed_list_video);

        // Newest first: video 26 heads page 1.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Camino de Papel", ((TextView) row.findViewById(R.id.video_tv_title)).getText().toString());
        assertEquals("Sonora Palmar", ((TextView) row.findViewById(R.id.video_tv_artist)).getText().toString());
        assertEquals("Mariachi", ((TextView) row.findViewById(R.id.video_tv_genre)).getText().toString());
        assertEquals("2:23", ((TextView) row.findViewById(R.id.video_tv_length)).getText().toString());
        NetworkImageView thumb = (NetworkImageView) row.findViewById(R.id.video_im_thumb);
        // The thumbnail is set through NetworkImageView, so its URL and ImageLoader are kept in
        // private fields.
        assertEquals("https://www.videohub.example/thumbs/26.jpg", field(thumb, "mUrl"));
        assertNotNull(field(thumb, "mImageLoader"));

        // The catalogue has 26 videos: the third row from the end brings the last 6.
        list.getAdapter().getView(17, null, list);
        // Page 1 holds 20 rows, so row 17 is the third from its end. Adding the last 6 gives 26.
        await(() -> list.getCount() == 26);
        View last = list.getAdapter().getView(25, null, list);
        assertEquals("Amor Caliente", ((TextView) last.findViewById(R.id.video_tv_title)).getText().toString());
    }
}
