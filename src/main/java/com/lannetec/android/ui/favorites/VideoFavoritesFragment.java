/*
 * Lists the videos flagged as favorites in the local content provider, opens a tapped one in
 * VideoViewActivity, and lets the user drop one from the server's favorites. onActivityCreated
 * builds the adapter and starts a cursor loader whose callbacks swap query results into it. A
 * removal shows the progress indicator, maps the video id to a favorites row id and sends that
 * through ApiHelper. The Volley listeners then hide the indicator and refresh the list or show a
 * toast. Unlike the audio list, this fragment shows no indicator on attach.
 */
package com.lannetec.android.ui.favorites;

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
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.video.VideoAdapter;
import com.lannetec.android.ui.video.VideoViewActivity;
import com.lannetec.android.util.UIUtils;

public class VideoFavoritesFragment extends Fragment {
	private VideoAdapter adapter;
	private ListView lvVideo;
	
	public static VideoFavoritesFragment newInstance() {
		return new VideoFavoritesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_favorites, null);
		
		lvVideo = (ListView) view.findViewById(R.id.favorites_list_video);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Rebuilt on each attach, since the activity reuses this fragment instance and each attach
		// brings a new ListView; the cursor arrives later from the loader.
		adapter = new VideoAdapter(getActivity(), null, true);
		adapter.setOnRemoveFromFavoritesListener(removedFromFavoritesListener);
        lvVideo.setAdapter(adapter);
        lvVideo.setOnItemClickListener(videoClickListener);
        
        // initLoader reuses a loader with id 0 if this fragment's manager already holds one, and
        // otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, videoLoader);
	}
	
	private final LoaderManager.LoaderCallbacks<Cursor> videoLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "isFavorite = 1";
            // Only rows with isFavorite = 1, newest id first; the null projection returns every
            // column.
            return new CursorLoader(getActivity(), LatinoMusicContract.Video.CONTENT_URI, null, selection, null, "id DESC");
       }

       @Override
       public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
       }

       @Override
       public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor the loader is about to close so the adapter stops reading it.
            adapter.swapCursor(null);
       }
    };
    
    private AdapterView.OnItemClickListener videoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The video id comes from the row view's tag under R.id.video_id, not from the
            // position or the list's row id.
            int videoId = (Integer)view.getTag(R.id.video_id);
            Intent videoIntent = new Intent(getActivity(), VideoViewActivity.class);
            videoIntent.putExtra(VideoViewActivity.EXTRA_VIDEO_ID, videoId);
            startActivity(videoIntent);
        }
    };
    
	private VideoAdapter.OnRemovedFromFavoritesListener removedFromFavoritesListener = new VideoAdapter.OnRemovedFromFavoritesListener() {
	    @Override
	    public void onRemovedFromFavorites(int trackId) {
	    	// Shown before the lookup, so both branches below lead to hiding it: the request
	    	// listeners on a match, the else branch on a miss.
	    	UIUtils.showProgress((ActionBarActivity)getActivity());
	    	
	        // Maps the video id to the favorites row id that removeFromFavorites takes. Only the
	        // video's row: a song of the same id has its own.
	        Cursor c = getActivity().getContentResolver().query(LatinoMusicContract.Favorites.CONTENT_URI, null,
	                "content_type = ? AND content_id = ?", new String[] { "video", String.valueOf(trackId) }, null);
	        if (c != null && c.getCount() != 0) {
	            c.moveToFirst();
	            int favoriteId = c.getInt(c.getColumnIndex("id"));
	            c.close();
	            
	            ApiHelper apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
	            apiHelper.removeFromFavorites(favoriteId, favoritesListener, errorListener);
	        } else {
	            // Nothing to remove, so no request will hide the progress
	            if (c != null) {
	                c.close();
	            }
	            UIUtils.hideProgress((ActionBarActivity)getActivity());
	        }
	    }
	};
	
	private Response.Listener<Boolean> favoritesListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress((ActionBarActivity)getActivity());
            // The Boolean result is not read. notifyDataSetChanged redraws from the adapter's
            // current cursor; it does not rerun the query.
            adapter.notifyDataSetChanged();
        }
    };
	
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress((ActionBarActivity)getActivity());
            // An authentication failure gets its own message; every other Volley error shows the
            // generic data error.
            if(error instanceof AuthFailureError) {
                UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
            } else {
                UIUtils.showToast(getActivity(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };
}
