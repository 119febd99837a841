/*
 * Shows a scrolling list of videos, either the main feed or the results of a search filter, loaded
 * one page at a time. The list reads only the provider's video table through a CursorLoader.
 * ApiHelper requests report back just a Boolean or an error to the listeners here, and those
 * listeners touch no rows, so the list changes only when that table changes. The filter and
 * currentPage fields are shared state: applyFilter resets them and clears the table, and
 * nextPageListener moves the page forward when the adapter nears its last row.
 */
package com.lannetec.android.ui.main_feed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.model.Filter;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.video.VideoAdapter;
import com.lannetec.android.ui.video.VideoViewActivity;
import com.lannetec.android.util.UIUtils;

public class MainFeedVideoFragment extends Fragment {

    private ApiHelper apiHelper;
    private ListView lvVideo;
    private VideoAdapter adapter;

    /**
     * Pages are 1-based. applyFilter resets this to 1, and onNextPage pre-increments it, so the
     * first next-page request after a reset asks for page 2.
     */
    private int currentPage = 1;
    /**
     * A null filter means the main feed and a non-null one means a search. The field is kept on
     * the fragment instance, so a reattach runs the same query again.
     */
    private Filter filter;

    public static MainFeedVideoFragment newInstance() {
        return new MainFeedVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, null);
        lvVideo = (ListView) view.findViewById(R.id.main_feed_list_video);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
        // On each (re)attach: page 1 of the kept filter, on cleared rows, so paging starts anew.
        // The progress stays visible until videoListener or errorListener hides it.
        applyFilter(filter);

        // The adapter starts with no cursor, and its rows appear once the loader delivers one.
        // Passing false puts it in feed mode, where each row shows an add button rather than a
        // remove button.
        adapter = new VideoAdapter(getActivity(), null, false);
        adapter.setOnNextPageListener(nextPageListener);
        adapter.setOnAddToFavoritesListener(addToFavoritesListener);
        lvVideo.setAdapter(adapter);
        lvVideo.setOnItemClickListener(videoClickListener);

        // Loader id 0 is reused across reattaches, so initLoader hands back the existing loader
        // rather than building a new one.
        getLoaderManager().initLoader(0, null, videoLoader);
    }


    /**
     * Call this only after onActivityCreated has set apiHelper, because the method uses apiHelper
     * and getActivity().
     */
    public void applyFilter(Filter filter) {
        this.filter = filter;
        currentPage = 1;
        // A null selection deletes every row of the video table, so rows from an earlier filter or
        // page do not mix with the new page 1.
        getActivity().getContentResolver().delete(LatinoMusicContract.Video.CONTENT_URI, null, null);
        UIUtils.showProgress((ActionBarActivity) getActivity());

        if(filter != null) {
            apiHelper.searchVideo(filter, currentPage, videoListener, errorListener);
        } else {
            apiHelper.getMainFeedVideo(currentPage, videoListener, errorListener);
        }
    }

    public Filter getFilter() {
        return filter;
    }




    /**
     * The Boolean result is ignored and the handler only hides the progress. New rows reach the
     * list through the loader, not through this handler.
     */
    private final Response.Listener<Boolean> videoListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
        }
    };


    /**
     * This one error handler serves the feed, search, next-page and favorites requests.
     * Authentication failures get their own message, and every other error gets a generic one.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            if (error instanceof AuthFailureError) {
                UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
            } else {
                UIUtils.showToast(getActivity(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };


    private final LoaderManager.LoaderCallbacks<Cursor> videoLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // With "id DESC" the highest id comes first. That order also decides which row sits
            // near the end and so triggers the next page.
            return new CursorLoader(getActivity(), LatinoMusicContract.Video.CONTENT_URI, null, null, null, "id DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    };


    /**
     * The adapter calls this when it binds the row three from the end. ++currentPage advances the
     * shared page before the call, for example from 1 to 2 on the first trigger after applyFilter.
     */
    private VideoAdapter.OnNextPageListener nextPageListener = new VideoAdapter.OnNextPageListener() {
        @Override
        public void onNextPage() {
            UIUtils.showProgress((ActionBarActivity) getActivity());

            if(filter != null) {
                apiHelper.searchVideo(filter, ++currentPage, videoListener, errorListener);
            } else {
                apiHelper.getMainFeedVideo(++currentPage, videoListener, errorListener);
            }
        }
    };


    private AdapterView.OnItemClickListener videoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The video id comes from the tag that VideoAdapter.bindView put on the row view, not
            // from the id argument.
            int videoId = (Integer) view.getTag(R.id.video_id);
            Intent videoIntent = new Intent(getActivity(), VideoViewActivity.class);
            videoIntent.putExtra(VideoViewActivity.EXTRA_VIDEO_ID, videoId);
            startActivity(videoIntent);
        }
    };

    private VideoAdapter.OnAddToFavoritesListener addToFavoritesListener = new VideoAdapter.OnAddToFavoritesListener() {
        @Override
        public void onAddedToFavorites(int trackId) {
            UIUtils.showProgress((ActionBarActivity) getActivity());
            // "video" is the content type sent with the favorite request. The same errorListener
            // handles a failure here too.
            apiHelper.addToFavorites("video", trackId, favoritesListener, errorListener);
        }
    };

    private Response.Listener<Boolean> favoritesListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            // Rebinds the rows from the current cursor, so the add button hides on any row whose
            // isFavorite value has changed in that cursor.
            adapter.notifyDataSetChanged();
        }
    };

}
