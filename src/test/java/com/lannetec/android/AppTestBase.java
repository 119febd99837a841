package com.lannetec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.server.ApiServer;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.audio.AudioPlayer;
import com.lannetec.android.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on 127.0.0.1 for each test and points the app at it through the
 * key_api_url setting, as a run on this machine does. The activities a test opens are destroyed
 * after it: a loader still running would otherwise answer into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "dj@example.com";
    protected static final String PASSWORD = "secret123";

    protected ApiServer server;
    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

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
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        return controller.get();
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: Volley and the loaders answer on it. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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

    /** Runs the main looper's clock this many seconds on. */
    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps the activity's views with these ids in turn, letting each tap take effect. */
    protected static void tap(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs in through the app's own request, as LoginActivity does. */
    protected void signIn() throws Exception {
        final boolean[] done = new boolean[1];
        ApiHelper.getInstance(app).login(EMAIL, PASSWORD, response -> done[0] = true, error -> fail(error.toString()));
        await(() -> done[0]);
    }

    /** Signs in, opens MainActivity and switches the main feed to videos, waiting for their first page. */
    protected MainActivity openVideoFeed() throws Exception {
        signIn();
        MainActivity activity = open(MainActivity.class, null);
        activity.findViewById(R.id.main_feed_radiogroup_video).performClick();
        await(() -> activity.findViewById(R.id.main_feed_list_video) != null
                && ((ListView) activity.findViewById(R.id.main_feed_list_video)).getCount() == 20);
        return activity;
    }

    /** Signs in, opens MainActivity and picks the drawer's section at this position. */
    protected MainActivity openSection(int position) throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.main_drawer_list)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A private field of the object's own class, which the app gives no getter for. */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The busy indicator: UIUtils.showProgress puts a ProgressBar over the content view. */
    protected static View progress(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The server's favorites as "type id", fetched anew through the app's own request. */
    protected List<String> serverFavorites() throws Exception {
        boolean[] done = new boolean[1];
        ApiHelper.getInstance(app).getFavorites(response -> done[0] = true, error -> fail(error.toString()));
        await(() -> done[0]);
        List<String> favorites = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(LatinoMusicContract.Favorites.CONTENT_URI,
                new String[] {"content_type", "content_id"}, null, null, "content_type, content_id")) {
            while (cursor.moveToNext()) {
                favorites.add(cursor.getString(0) + " " + cursor.getInt(1));
            }
        }
        return favorites;
    }

    /** The filter action, as the action bar hands it to the main feed. */
    protected static Dialog openFilter(MainActivity activity, MenuItem filterItem) {
        Fragment mainFeed = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        mainFeed.onOptionsItemSelected(filterItem);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filterFragment")).getDialog();
    }

    /** The filter item of the action bar's menu, which the main feed created. */
    protected static MenuItem filterItem(MainActivity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_filter);
    }
}
