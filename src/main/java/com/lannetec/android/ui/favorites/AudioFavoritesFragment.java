/*
 * Lists the songs flagged as favorites in the local content provider and lets the user drop one
 * from the server's favorites. onCreateView finds the list, then onActivityCreated builds the
 * adapter and starts a cursor loader whose callbacks swap query results into that adapter. When
 * the adapter reports a removal, the song id is turned into a favorites row id and passed to
 * ApiHelper. The two Volley listeners then hide the progress indicator and either refresh the list
 * or show a toast. The adapter field is shared by all these callbacks, so onActivityCreated must
 * set it before the loader or a request can call back.
 */
package com.lannetec.android.ui.favorites;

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
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.audio.AudioAdapter;
import com.lannetec.android.util.UIUtils;

public class AudioFavoritesFragment extends Fragment {
	private AudioAdapter adapter;
	private ListView lvAudio;

	public static AudioFavoritesFragment newInstance() {
		return new AudioFavoritesFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio_favorites, null);
		
		lvAudio = (ListView) view.findViewById(R.id.favorites_list_audio);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Nothing in this fragment hides this indicator after loading; the getFavorites callbacks
		// in FavoritesActivity hide it. That request runs once, so only the first attach shows it.
		if (adapter == null) {
			UIUtils.showProgress((ActionBarActivity)getActivity());
		}
		
		// A new adapter is built on every attach because the activity reuses this fragment
		// instance across tab switches and each attach brings a fresh ListView; it starts with no
		// cursor until the loader delivers one.
		adapter = new AudioAdapter(getActivity(), null, false, true);
		adapter.setOnRemoveFromFavoritesListener(removedFromFavoritesListener);
        lvAudio.setAdapter(adapter);
        
        // initLoader reuses a loader with id 0 if this fragment's manager already holds one,
        // delivering its last result, and otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, audioLoader);
	}
	
	private final LoaderManager.LoaderCallbacks<Cursor> audioLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "isFavorite = 1";
            // Only rows with isFavorite = 1 are loaded, newest id first; the null projection
            // returns every column for the adapter.
            return new CursorLoader(getActivity(), LatinoMusicContract.Audio.CONTENT_URI, null, selection, null, "id DESC");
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
    
	private AudioAdapter.OnRemovedFromFavoritesListener removedFromFavoritesListener = new AudioAdapter.OnRemovedFromFavoritesListener() {
	    @Override
	    public void onRemovedFromFavorites(int trackId) {
	        // Maps the track id to the favorites row id that removeFromFavorites takes. Only the
	        // song's row: a video of the same id has its own.
	        Cursor c = getActivity().getContentResolver().query(LatinoMusicContract.Favorites.CONTENT_URI, null,
	                "content_type = ? AND content_id = ?", new String[] { "song", String.valueOf(trackId) }, null);
	        // A null or empty result means no favorites row exists for this song, so no request is
	        // sent; the progress indicator has not been shown on this path, so nothing needs
	        // hiding.
	        if (c != null && c.getCount() != 0) {
	            c.moveToFirst();
	            int favoriteId = c.getInt(c.getColumnIndex("id"));
	            c.close();
	            
	            UIUtils.showProgress((ActionBarActivity)getActivity());
	            
	            ApiHelper apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
	            apiHelper.removeFromFavorites(favoriteId, favoritesListener, errorListener);
	        } else if (c != null) {
	            c.close();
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
            if(error instanceof AuthFailureError) {
                UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
            } else {
                UIUtils.showToast(getActivity(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };
}
