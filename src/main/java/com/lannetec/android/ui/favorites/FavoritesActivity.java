/*
 * Hosts the favorites screen: it asks the server for the user's favorites once in onCreate and
 * shows either the audio or the video list in one container, chosen by a radio group. Each
 * fragment is created on first selection and cached in a field, so switching back reuses the same
 * instance. The request's listeners only hide the progress indicator, which the audio fragment
 * shows on its first attach, or report the error.
 */
package com.lannetec.android.ui.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.util.UIUtils;

public class FavoritesActivity extends ActionBarActivity {
	RadioGroup radioGroup;
	
	private AudioFavoritesFragment audioFragment;
	private VideoFavoritesFragment videoFragment;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_favorites);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);
		
		UIUtils.setActionBarTitle(this, getSupportActionBar(), getString(R.string.title_favorites));
		
		ApiHelper apiHelper = ApiHelper.getInstance(getApplicationContext());
		apiHelper.getFavorites(favoritesListener, errorListener);
		
		radioGroup = (RadioGroup) findViewById(R.id.favorites_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.favorites_radiogroup_audio:
					{
						if (audioFragment == null) {
							audioFragment = AudioFavoritesFragment.newInstance();
						}
						replaceFragment(audioFragment);
						break;
					}
					case R.id.favorites_radiogroup_video:
					{
						if (videoFragment == null) {
							videoFragment = VideoFavoritesFragment.newInstance();
						}
						replaceFragment(videoFragment);
						break;
					}
				}
			}
		});
		
		// Must follow setOnCheckedChangeListener: checking the audio button fires that listener,
		// which places the first fragment; checking earlier would leave the container empty.
		radioGroup.check(R.id.favorites_radiogroup_audio);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// The home button, shown with a back icon, closes this screen instead of navigating
        	// up.
        	case android.R.id.home: {
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
        }
    }
	
	private void replaceFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// No back stack entry is added, so the back key leaves the activity instead of returning
		// to the previous tab.
		fragmentManager.beginTransaction()
				.replace(R.id.favorites_fragment_content, fragment).commit();
	}
	
	private final Response.Listener<Boolean> favoritesListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
        	// The Boolean result is not read; success only clears the indicator.
        	UIUtils.hideProgress(FavoritesActivity.this);
        }
    };
    
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	UIUtils.hideProgress(FavoritesActivity.this);
            if(error instanceof AuthFailureError) {
            	UIUtils.showToast(getBaseContext(), R.string.error_authenicating_error);
            } else {
            	UIUtils.showToast(getBaseContext(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };
}
