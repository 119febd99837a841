/*
 * Shows the tracks of one chart chosen in ChartsFragment. onCreate reads the chart type, key and
 * title from the intent, empties the local Audio table, asks ApiHelper for that chart and binds
 * the list to a CursorLoader over the Audio table. The network listener only hides the progress
 * indicator. A second loader counts Favorites rows for the favorites menu badge, and adding a
 * track from the adapter sends a favorites request whose success redraws the list.
 */
package com.lannetec.android.ui.charts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.audio.AudioAdapter;
import com.lannetec.android.util.UIUtils;
import com.readystatesoftware.viewbadger.BadgeView;

public class ChartsActivity extends ActionBarActivity {

    private ListView lvAudio;
    private AudioAdapter adapter;
    private ApiHelper apiHelper;
    private MenuItem menuFavorites;
    private BadgeView favoritesBadge;

    /**
     * Loader ids must be distinct within one LoaderManager; the Audio loader uses 0, and a shared
     * id would hand back the existing loader instead of creating this one.
     */
    private static final int LOADER_FAVORITES = 100;

    private final LoaderManager.LoaderCallbacks<Cursor> audioLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // All rows of the Audio table in the order they were stored: the chart's
                    // rank order.
                    return new CursorLoader(getBaseContext(), LatinoMusicContract.Audio.CONTENT_URI,
                            null, null, null, LatinoMusicContract.Audio._ID);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // CursorLoader observes the Audio URI, so each change the provider notifies
                    // delivers a new cursor here and the list follows the stored rows.
                    adapter.swapCursor(data);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Drops the adapter's cursor before the loader releases it, so the list never
                    // reads a closed cursor.
                    adapter.swapCursor(null);
                }
            };

    private final Response.Listener<Boolean> audioListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            // The Boolean result is ignored; the tracks reach the list through audioLoader, not
            // through this listener.
            UIUtils.hideProgress(ChartsActivity.this);
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress(ChartsActivity.this);
            // Shared by the chart request and the add-to-favorites requests, so either failure
            // hides the progress indicator and shows one of the two toasts.
            if (error instanceof AuthFailureError) {
                UIUtils.showToast(getBaseContext(), R.string.error_authenicating_error);
            } else {
                UIUtils.showToast(getBaseContext(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };

    private AudioAdapter.OnAddToFavoritesListener addToFavoritesListener = new AudioAdapter
            .OnAddToFavoritesListener() {
        @Override
        public void onAddedToFavorites(int trackId) {
            UIUtils.showProgress(ChartsActivity.this);
            // The progress shown here is hidden again by favoritesListener or errorListener.
            apiHelper.addToFavorites("song", trackId, favoritesListener, errorListener);
        }
    };

    private Response.Listener<Boolean> favoritesListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress(ChartsActivity.this);
            // Redraws the rows from the current cursor without reloading it.
            adapter.notifyDataSetChanged();
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> favoritesLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new CursorLoader(getBaseContext(), LatinoMusicContract.Favorites.CONTENT_URI, null,
                            null, null, null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // Passes the number of Favorites rows, e.g. 3 for three stored favorites,
                    // together with whatever menuFavorites and favoritesBadge hold at this moment.
                    UIUtils.setFavoritesIcon(getBaseContext(), menuFavorites, favoritesBadge,
                            data.getCount());
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    //Nothing to do
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);
        // Enables the home button so that its clicks reach onOptionsItemSelected as
        // android.R.id.home, which finishes this activity.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_back);

        lvAudio = (ListView) findViewById(R.id.charts_list_audio);
        // The extras come from ChartsFragment.showChart, e.g. type "top_downloads" and chart
        // "weekly". The "title" extra is required, since it is upper-cased without a null check.
        String chartType = getIntent().getStringExtra("type");
        String chart = getIntent().getStringExtra("chart");
        String title = getIntent().getStringExtra("title");

        UIUtils.setActionBarTitle(this, getSupportActionBar(), title.toUpperCase());
        //Delete the provider to not append the audio cursor to another. Before the request: its
        //answer may be stored before the lines below have run.
        getContentResolver().delete(LatinoMusicContract.Audio.CONTENT_URI, null, null);
        apiHelper = ApiHelper.getInstance(getApplicationContext());
        apiHelper.getSpecificChart(chartType, chart, audioListener, errorListener);

        // Shown after the request is queued; audioListener or errorListener hides it.
        UIUtils.showProgress(this);

        // Starts with no cursor; the Audio loader supplies one once it has loaded.
        adapter = new AudioAdapter(this, null, true, false);
        adapter.setOnAddToFavoritesListener(addToFavoritesListener);
        lvAudio.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, audioLoader);
        getSupportLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites, menu);
        menuFavorites = menu.findItem(R.id.action_favorites);
        // The favorites count may have loaded before this menu existed; init hands it on again.
        getSupportLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home closes this screen and returns to the one that started it; every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
