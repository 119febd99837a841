/*
 * Lists audio items from a local content-provider table and requests them from the server page by
 * page, either as the main feed or as a filtered search. The request callbacks do not read the
 * response, and the list shows whatever the cursor loader finds in the Audio table, newest id
 * first. applyFilter empties that table, resets paging to page 1 and requests again. The adapter
 * asks for further pages through nextPageListener, which advances currentPage. The active filter
 * is kept here so the parent screen can read it back with getFilter.
 */
package com.lannetec.android.ui.main_feed;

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
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.model.Filter;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.audio.AudioAdapter;
import com.lannetec.android.util.UIUtils;

import java.util.List;

public class MainFeedAudioFragment extends Fragment {
	
	private ListView lvAudio;
	
	private ApiHelper apiHelper;
	private AudioAdapter adapter;
	/**
	 * Last page requested. It counts from 1, is reset by applyFilter and is incremented before
	 * each next-page request.
	 */
	private int currentPage = 1;
	/**
	 * Active filter, or null for the plain feed.
	 */
	private Filter filter;
	
	public static MainFeedAudioFragment newInstance() {
		return new MainFeedAudioFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_audio, null);
		
		lvAudio = (ListView) view.findViewById(R.id.main_feed_list_audio);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
		// Starts without a cursor, and the loader supplies one when it finishes.
		adapter = new AudioAdapter(getActivity(), null, false, false);
		adapter.setOnNextPageListener(nextPageListener);
		adapter.setOnAddToFavoritesListener(addToFavoritesListener);
		lvAudio.setAdapter(adapter);
		// On each (re)attach: page 1 of the kept filter, on cleared rows, so paging starts anew.
		applyFilter(filter);
		
		// Id 0 is this fragment's only loader.
		getLoaderManager().initLoader(0, null, audioLoader);
	}
	
	private final Response.Listener<List<Integer>> audioListener = new Response.Listener<List<Integer>>() {

		@Override
		public void onResponse(List<Integer> response) {
			
			UIUtils.hideProgress((ActionBarActivity) getActivity());
		}
	};
	
	/**
	 * Must run after onActivityCreated, because it uses getActivity and the apiHelper set there.
	 */
	public void applyFilter(Filter filter) {
		
		this.filter = filter;
		
		currentPage = 1;
		
		// With no selection, the delete targets the whole Audio table, so rows from the previous
		// filter or feed do not mix with the new page 1.
		getActivity().getContentResolver().delete(LatinoMusicContract.Audio.CONTENT_URI, 
                null, 
                null);
		
		UIUtils.showProgress((ActionBarActivity) getActivity());
		
		// Covers calls made before onActivityCreated has created the adapter.
		if(adapter != null) {
			adapter.clearQueue();
		}
		
		// A filter selects the search request, and null falls back to the main feed.
		if(filter != null) {
			apiHelper.searchAudio(filter, currentPage, audioListener, errorListener);
		} else {
			apiHelper.getMainFeedAudio(currentPage, audioListener, errorListener);
		}
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	/**	Error Listener for Response **/
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			
			UIUtils.hideProgress((ActionBarActivity) getActivity());
			
			if(error instanceof AuthFailureError) {
				UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
			} else {
				UIUtils.showToast(getActivity(), R.string.error_data_processing);
			}
			
			Log.e("LatinoMusic", error.getMessage(), error);
		}
	};
	
	private final LoaderManager.LoaderCallbacks<Cursor> audioLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// No projection or selection, so every row is returned, ordered by id descending.
			return new CursorLoader(getActivity(), 
					LatinoMusicContract.Audio.CONTENT_URI, 
					null, 
					null, 
					null, 
					"id DESC");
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
	
	private AudioAdapter.OnNextPageListener nextPageListener = new AudioAdapter.OnNextPageListener() {
		
		@Override
		public void onNextPage() {
			
			UIUtils.showProgress((ActionBarActivity) getActivity());
			
			if(filter != null) {
				// The counter is incremented first, so after page 1 the next call asks for page 2.
				// currentPage keeps that value even if the request fails.
				apiHelper.searchAudio(filter, ++currentPage, audioListener, errorListener);
			} else {
				apiHelper.getMainFeedAudio(++currentPage, audioListener, errorListener);
			}
		}
	};
	
	private AudioAdapter.OnAddToFavoritesListener addToFavoritesListener = new AudioAdapter.OnAddToFavoritesListener() {
		
		@Override
		public void onAddedToFavorites(int id) {
			UIUtils.showProgress((ActionBarActivity) getActivity());
			// Sends the item id with content type "song". On success, the callback below only
			// hides progress and redraws the list.
			apiHelper.addToFavorites("song", id, favoritesListener, errorListener);
		}
	};
	
	private Response.Listener<Boolean> favoritesListener = new Response.Listener<Boolean>() {

		@Override
		public void onResponse(Boolean response) {
			
			UIUtils.hideProgress((ActionBarActivity) getActivity());
			adapter.notifyDataSetChanged();
		}
	};
}
