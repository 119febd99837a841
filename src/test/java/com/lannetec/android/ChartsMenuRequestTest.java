/*
 * Sends two ChartsMenuRequests on one Volley queue to the signed-in API base URL. The charts
 * endpoint must answer with a Bundle. The BPM-range endpoint answers an object instead, and that
 * must end in a ParseError.
 */
package com.lannetec.android;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lannetec.android.net.request.ChartsMenuRequest;
import com.lannetec.android.util.Prefs;

import org.junit.Test;

public class ChartsMenuRequestTest extends AppTestBase {

    @Test
    public void theChartsMenuAnswersAndABodyThatIsNoArrayIsAParseError() throws Exception {
        signIn();
        String base = Prefs.getStringProperty(app, R.string.key_api_url);
        // Each slot holds whatever its request's success or error listener received, so the wait
        // ends only once both requests have answered either way.
        final Object[] results = new Object[2];
        RequestQueue queue = Volley.newRequestQueue(app);
        queue.add(new ChartsMenuRequest(app, base + "charts",
                bundle -> results[0] = bundle, error -> results[0] = error));
        // This endpoint answers an object, {"min","max"}.
        queue.add(new ChartsMenuRequest(app, base + "bpm_range?content_type=song",
                bundle -> results[1] = bundle, error -> results[1] = error));
        await(() -> results[0] != null && results[1] != null);
        // Stops the queue's dispatcher threads so they do not run past the test.
        queue.stop();
        assertTrue(String.valueOf(results[0]), results[0] instanceof Bundle);
        assertTrue(String.valueOf(results[1]), results[1] instanceof ParseError);
    }
}
