package com.lannetec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.server.ApiServer;
import com.lannetec.android.ui.audio.AudioPlayer;
import com.lannetec.android.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on 127.0.0.1 for each test and points the app at it through the
 * key_api_url setting, as a run on this machine does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "dj@example.com";
    protected static final String PASSWORD = "secret123";

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The app's singletons outlive a test's application; each test starts them anew.
        resetSingleton(ApiHelper.class);
        resetSingleton(AudioPlayer.class);
        server = ApiServer.start(0, "stubs/server/catalogue.json");
        app = RuntimeEnvironment.getApplication();
        Prefs.setStringProperty(app, R.string.key_api_url,
                "http://127.0.0.1:" + server.getPort() + "/api/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: Volley and the loaders answer on it. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Signs in through the app's own request, as LoginActivity does. */
    protected void signIn() throws Exception {
        final boolean[] done = new boolean[1];
        ApiHelper.getInstance(app).login(EMAIL, PASSWORD, response -> done[0] = true, error -> fail(error.toString()));
        await(() -> done[0]);
    }
}
