package com.lannetec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the activities of a test and destroys them after it: a loader still running would
 * otherwise answer into the next test, where its content provider is gone.
 */
public abstract class ActivityTestBase extends AppTestBase {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        return controller.get();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /** Signs in, opens MainActivity and picks the drawer's section at this position. */
    protected MainActivity openSection(int position) throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.main_drawer_list)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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
}
