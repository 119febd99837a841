/*
 * Hosts the main feed screen, where a radio group switches the child area between the audio and
 * video feeds. The action bar offers a filter dialog and a favorites icon. Each feed fragment is
 * created on its first selection and then reused, and it is swapped in through the child fragment
 * manager. The filter item opens FilterFragment with the checked tab's content type and current
 * filter. Its listener passes the chosen filter back to that tab and swaps the menu icon. A cursor
 * loader on the Favorites table supplies the count shown on the favorites icon.
 */
package com.lannetec.android.ui.main_feed;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.lannetec.android.R;
import com.lannetec.android.model.Filter;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.UIUtils;
import com.readystatesoftware.viewbadger.BadgeView;

public class MainFeedFragment extends Fragment {
	
	/**
	 * Loader id for the favorites table, used by the init and restart calls below.
	 */
	private static final int LOADER_FAVORITES = 100;
	
	/**
	 * Created on first selection and kept, so switching tabs reuses the same instance and the
	 * filter it holds.
	 */
	private MainFeedAudioFragment mainFeedAudioFragment;
	private MainFeedVideoFragment mainFeedVideoFragment;
	private MenuItem menuFavorites;
	private MenuItem menuFilter;
	private BadgeView favoritesBadge;
	
	RadioGroup radioGroup;

	/**
	 * The host must be MainActivity, because any other activity fails these casts.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(R.string.title_main_feed);
		((MainActivity) activity).restoreActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_main_feed, container, false);
		
		radioGroup = (RadioGroup) view.findViewById(R.id.main_feed_radiogroup);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				switch (checkedId) {
				case R.id.main_feed_radiogroup_audio:
					
					if(mainFeedAudioFragment == null) {
						mainFeedAudioFragment = MainFeedAudioFragment.newInstance();
					}
					
					replaceFragment(mainFeedAudioFragment);
					break;
					
				case R.id.main_feed_radiogroup_video:
					
					if(mainFeedVideoFragment == null) {
						mainFeedVideoFragment = MainFeedVideoFragment.newInstance();
					}
					
					replaceFragment(mainFeedVideoFragment);
					break;

				default:
					break;
				}
			}
		});
		
		// Checking audio fires the listener set just above, which creates and shows the audio
		// feed, so the listener has to be attached first.
		radioGroup.check(R.id.main_feed_radiogroup_audio);
		
		getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_feed, menu);
		
		menuFilter = menu.findItem(R.id.action_filter);
		menuFavorites = menu.findItem(R.id.action_favorites);
		// The favorites count may have loaded before this menu existed; init hands it on again.
		getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		if(item.getItemId() == R.id.action_filter) {
			
			// Final so the listener below applies the filter to the tab that was checked when the
			// dialog opened, even if the tab changes while it is open.
			final boolean isAudio = radioGroup.getCheckedRadioButtonId() == R.id.main_feed_radiogroup_audio;
			
			String contentType = isAudio ? "song" : "video";
			// The checked tab's fragment exists by now, because the radio listener creates it when
			// its tab is checked.
			Filter filter = isAudio ? mainFeedAudioFragment.getFilter() : mainFeedVideoFragment.getFilter();
			
			FilterFragment filterFragment = FilterFragment.newInstance(contentType, filter);
			filterFragment.setFilterListener(new FilterFragment.OnFilterChangedListener() {
				
				@Override
				public void onFilterChanged(Filter filter) {
					
					// Reloads the favorites table so the icon count is read again.
					getLoaderManager().restartLoader(LOADER_FAVORITES, null, favoritesLoader);
					// The icon shows whether a filter is active: the plain icon when cleared and
					// the discard variant when set.
					menuFilter.setIcon(filter == null ? R.drawable.ic_filter : R.drawable.ic_filter_discard);
					
					if(isAudio && mainFeedAudioFragment != null) {
						mainFeedAudioFragment.applyFilter(filter);
					} else if(!isAudio && mainFeedVideoFragment != null) {
						mainFeedVideoFragment.applyFilter(filter);
					}
				}
			});
			filterFragment.show(getFragmentManager(), "filterFragment");
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * replace removes whichever feed is in the content area, so only one feed is shown at a time.
	 * The kept instance still holds its filter and page.
	 */
	private void replaceFragment(Fragment fragment) {
		
		FragmentManager fragmentManager = getChildFragmentManager();
		fragmentManager.beginTransaction()
			.replace(R.id.main_feed_fragment_content, fragment)
			.commit();
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> favoritesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Whole Favorites table with no projection or ordering, since only the row count is
			// used.
			return new CursorLoader(getActivity(), 
					LatinoMusicContract.Favorites.CONTENT_URI, 
					null, 
					null, 
					null, 
					null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			
			// Passes the number of favorite rows as the count to show on the favorites icon.
			UIUtils.setFavoritesIcon(getActivity(), menuFavorites, favoritesBadge, data.getCount());
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}
	};
}
