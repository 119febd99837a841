/*
 * Shows the purchasable subscription packages from the content provider and starts an in-app
 * purchase when one is tapped. On activity creation, one loader draws the package rows, a service
 * call downloads the packages, and once that succeeds a second loader over the same URI fills the
 * subscriptions map from store SKU to package id. A finished purchase looks its SKU up in that map
 * and registers the order id with the service, so the map must be filled before a purchase
 * completes for it to be registered. A third loader counts favorites for the action bar icon.
 */
package com.lannetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.billing.IabHelper;
import com.lannetec.android.billing.IabResult;
import com.lannetec.android.billing.Purchase;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.CustomCharacterSpan;
import com.lannetec.android.util.UIUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;

public class PackagesFragment extends Fragment {

	private static final String TAG = "LatinoMusic Subscriptions";
	/**
	 * Loader ids: favorites uses 100 and the package-id loader uses 1, while the displayed package
	 * list uses a literal 0, so all three run side by side under the fragment's LoaderManager.
	 */
	private final static int LOADER_FAVORITES = 100;
	private final static int LOADER_PACKAGES = 1;
	/**
	 * Fetched from MainActivity on each package tap; while it is null the purchase callback drops
	 * the result.
	 */
	private IabHelper iabHelper;	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	private LinearLayout llPackages;
	/**
	 * Maps each package's android_id, which is passed as the store SKU, to its service package id;
	 * packagesLoader fills it and the purchase callback reads it.
	 */
	private HashMap<String, Integer> subscriptions = new HashMap<String, Integer>();
	/**
	 * Set in onCreateOptionsMenu; until then the favorites loader hands null to
	 * UIUtils.setFavoritesIcon.
	 */
	private MenuItem menuFavorites;
	private BadgeView favoritesBadge;
	
	@Override
	public void onAttach(Activity activity) {
		// The host must be MainActivity: it is cast to set the section title and restore its
		// action bar.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(R.string.title_packages);
		((MainActivity) activity).restoreActionBar();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the returned LinearLayout is the container that the display
		// loader clears and refills.
		llPackages = (LinearLayout) inflater.inflate(R.layout.fragment_packages, null);
		return llPackages;
	}
	
	/**
	 * Runs after the package download succeeds; the package-id loader starts only then, and only
	 * while the fragment is still attached to an activity.
	 */
	Response.Listener<Boolean> packagesListener = new Response.Listener<Boolean>() {

		@Override
		public void onResponse(Boolean response) {
			if (getActivity() != null)
				getLoaderManager().initLoader(LOADER_PACKAGES, null, packagesLoader);
		}
	};

	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
        	// Shared by the package download and the subscription registration: hides the progress
        	// indicator, shows an authentication toast for AuthFailureError and a data-processing
        	// toast for any other error, then logs it.
        	UIUtils.hideProgress((ActionBarActivity) getActivity());
        	if (error instanceof AuthFailureError) {
                UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
            } else {
                UIUtils.showToast(getActivity(), R.string.error_data_processing);
            }
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		// Display loader with id 0: each load empties llPackages and adds one row per matching
		// package, so repeated loads don't duplicate rows.
		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
				return new CursorLoader(getActivity(), LatinoMusicContract.Packages.CONTENT_URI, null, null, null, null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				
				// Clearing first keeps the list in step with the cursor; a null or empty cursor
				// leaves the list empty.
				llPackages.removeAllViews();
				if (data != null && data.getCount() != 0) {
					data.moveToFirst();
					
					do {
						String name = data.getString(data.getColumnIndex("name"));
						String price = data.getString(data.getColumnIndex("price"));
						String androidId = data.getString(data.getColumnIndex("android_id"));
						 
						// only the monthly subscription is offered
						if (androidId.equalsIgnoreCase("com.lannetec.monthly")) {
						 	View packageItem = addPackage(name, price, androidId);
						 	llPackages.addView(packageItem);
						}
						
					} while (data.moveToNext());
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {}
			 
		 });
		// download the packages from the service
		ApiHelper.getInstance(getActivity()).getPackages(packagesListener, errorListener);
		// get number of favorites
		getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
		
        // Needed for onCreateOptionsMenu to be called so the favorites item appears.
        setHasOptionsMenu(true);
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        // if we were disposed of in the meantime, quit.
	        if (iabHelper == null) return;

	        // On failure nothing is sent to the service.
	        if (result.isFailure()) {
	            Log.e(TAG, "Error purchasing: " + result);
	            return;
	        } else {
	            Log.d(TAG, "Purchase successful.");	            
	            // let's add it to the account
	            // the subscriptions local Map has all the packages
	            Integer packageId = subscriptions.get(purchase.getSku());
	            // A SKU missing from the map, or mapped to -1, is bought from the store but not
	            // registered with the service.
	            if (packageId != null && packageId != -1) {
	            	Log.d(TAG, "Subscription [" + purchase.getSku() + "] now active");
	            	// orderId is the one we need
	            	String receiptId = purchase.getOrderId();

	            	// Shows a confirmation toast on success; failures go to the shared
	            	// errorListener.
	            	Response.Listener<Boolean> activateSubscriptionListener = new Response.Listener<Boolean>() {
						@Override
						public void onResponse(Boolean response) {
							UIUtils.showToast(getActivity(), "Subscription purchased!");
						}
					};
	            	// let's make a call to the service
					ApiHelper.getInstance(getActivity()).addSubscription(packageId, receiptId, activateSubscriptionListener, errorListener);
	            }
	        }
	    }
	};
	
	private View.OnClickListener onPackageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The tag is the package's android_id set in addPackage, used here as the SKU.
			final String sku = (String) view.getTag();
			Log.d(TAG, "Launching purchase flow for subscription");
			if (getActivity() instanceof MainActivity) {
				iabHelper  = ((MainActivity) getActivity()).getIABHelper();
				// An empty developer payload is sent with the purchase.
				String payload = "";
				// With no helper from MainActivity the tap does nothing.
				if (iabHelper != null) {
					// RC_REQUEST identifies this purchase's result when it returns to the
					// activity.
					iabHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, iabPurchaseFinishedListener, payload);
				}
			}
		}
	};
	
	LoaderManager.LoaderCallbacks<Cursor> packagesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
			return new CursorLoader(getActivity(), LatinoMusicContract.Packages.CONTENT_URI, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {			
			// A null or empty cursor keeps the previous map; otherwise the map is cleared and
			// rebuilt, and a later row with the same android_id overwrites an earlier one.
			if (data != null && data.getCount() != 0) {				
				subscriptions.clear();
				data.moveToFirst();				
				do {
					int packageId = data.getInt(data.getColumnIndex("id"));
					String androidId = data.getString(data.getColumnIndex("android_id"));
					subscriptions.put(androidId, packageId);
					
				} while(data.moveToNext());
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}
	};
	
	private LoaderManager.LoaderCallbacks<Cursor> favoritesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
			return new CursorLoader(getActivity(), LatinoMusicContract.Favorites.CONTENT_URI, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Passes the favorites row count; the menu item may still be null if the menu hasn't
			// been created yet.
			UIUtils.setFavoritesIcon(getActivity(), menuFavorites, favoritesBadge, data.getCount());
		}
 
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.favorites, menu);		
		menuFavorites = menu.findItem(R.id.action_favorites);
		// The favorites count may have loaded before this menu existed; init hands it on again.
		getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Builds one package row with the name, a fixed recurring-subscription label and the formatted
	 * price, and stores the android_id as the tag the click listener reads.
	 */
	private View addPackage(String name, String price, final String androidId) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View packageItem = inflater.inflate(R.layout.list_item_package, null);
	
		UIUtils.setCustomFont((TextView) packageItem.findViewById(R.id.package_tv_month), Constants.FONT_OPENSANS_CONDBOLD, name);		
		UIUtils.setCustomFont((TextView) packageItem.findViewById(R.id.package_tv_subscription), Constants.FONT_OPENSANS_CONDBOLD, R.string.text_recurring_subscription);
				
		// Every dot is removed so the cents become the last two characters, e.g. "9.99" becomes
		// "999".
		String normalizedPrice = price.replace(".", "");
		
		TextView tvPrice = (TextView) packageItem.findViewById(R.id.package_tv_price);
		UIUtils.setCustomFont(tvPrice, Constants.FONT_OPENSANS_CONDBOLD, normalizedPrice);
		// the last two digits (cents) are drawn smaller and raised
		SpannableString spannable = new SpannableString(normalizedPrice);
		// Both spans cover length-2 up to length, e.g. indices 1 to 3 of "999", which is "99"; the
		// price needs at least two characters after the dots are removed.
		spannable.setSpan(new RelativeSizeSpan(0.6f), normalizedPrice.length() - 2, normalizedPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CustomCharacterSpan(0.5), normalizedPrice.length() - 2, normalizedPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvPrice.setText(spannable, TextView.BufferType.SPANNABLE);
		
		packageItem.setOnClickListener(onPackageClickListener);
		packageItem.setTag(androidId);
				
		return packageItem;
	}	 
}
