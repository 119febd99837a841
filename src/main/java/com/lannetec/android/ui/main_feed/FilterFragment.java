/*
 * Shows a full-screen translucent dialog where the user narrows a song or video feed by artist,
 * title, genre and a BPM range, and hands the result to a listener. The content type and any
 * earlier filter come in through the arguments bundle. onCreateDialog builds the views, wires the
 * buttons and starts two requests. Their callbacks fill the genre spinner and set up the BPM range
 * bar. Each callback then puts the earlier filter's genre or BPM range back, because the spinner
 * and bar have nothing to select before their data arrives. Save builds a new Filter from the
 * fields, and reset reports null.
 */
package com.lannetec.android.ui.main_feed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.model.Filter;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.ui.widget.RangeSeekBar;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends DialogFragment {
	
	/**
	 * Each step of the BPM bar moves the value by one, so every whole number between the loaded
	 * bounds can be chosen.
	 */
	private static final int BPM_STEP_SIZE = 1;
	
	/**
	 * Bounds of the BPM bar. They start as 0 to 300 and are overwritten by each BPM range
	 * response. Being static, they are shared by every instance of this dialog, so reset returns
	 * to whichever range was loaded last.
	 */
	private static int BPM_MIN_VALUE = 0;
	private static int BPM_MAX_VALUE = 300;

	private TextView tvFilter;
	private ImageButton btnClose;
	private EditText edtArtist;
	private EditText edtTitle;
	private RangeSeekBar seekBPM;
	private TextView tvBPMMin;
	private TextView tvBPMMax;
	private TextView tvBPMRange;
	private Spinner spGenres;
	private Button btnSave;
	private Button btnReset;
	
	/**
	 * Read from the arguments, sent with both requests and copied into each saved Filter.
	 */
	private String contentType;
	private ApiHelper apiHelper;
	/**
	 * Filter passed to newInstance, or null. Its values are put back into each field once the data
	 * that field needs is there.
	 */
	private Filter savedFilter;
	
	/**
	 * Gets the chosen filter, or null on reset. It is a plain field set through setFilterListener
	 * and is not part of the arguments bundle.
	 */
	private OnFilterChangedListener filterListener;
	
	/**
	 * Stores both values under the keys that onCreateDialog reads back. The filter may be null
	 * when no filter is active.
	 */
	public static FilterFragment newInstance(String contentType, Filter filter) {
		
		FilterFragment fragment = new FilterFragment();
		
		Bundle args = new Bundle();
		args.putString("contentType", contentType);
		args.putParcelable("filter", filter);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public void setFilterListener(OnFilterChangedListener listener) {
		filterListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The translucent no-title theme plus the semi-transparent window background below let the
		// feed show behind the dialog.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.fragment_filter, null);
		
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_filter);
		dialog.getWindow().setContentView(layout);
		
		tvFilter = (TextView) layout.findViewById(R.id.filter_tv_filter);
		UIUtils.setCustomFont(tvFilter, Constants.FONT_OPENSANS_CONDBOLD, R.string.text_filter);
		btnClose = (ImageButton) layout.findViewById(R.id.filter_btn_close);
		edtArtist = (EditText) layout.findViewById(R.id.filter_edt_artist);
		UIUtils.setCustomFont(edtArtist, Constants.FONT_OPENSANS_REGULAR);
		edtTitle = (EditText) layout.findViewById(R.id.filter_edt_title);
		UIUtils.setCustomFont(edtTitle, Constants.FONT_OPENSANS_REGULAR);
		seekBPM = (RangeSeekBar) layout.findViewById(R.id.filter_seekbar_bpm);
		tvBPMMin = (TextView) layout.findViewById(R.id.filter_tv_bmp_min);
		tvBPMMax = (TextView) layout.findViewById(R.id.filter_tv_bmp_max);
		tvBPMRange = (TextView) layout.findViewById(R.id.filter_tv_bpm_range);
		UIUtils.setCustomFont(tvBPMRange, Constants.FONT_OPENSANS_CONDBOLD, R.string.text_bpm_range);
		spGenres = (Spinner) layout.findViewById(R.id.filter_spinner_genre);
		btnSave = (Button) layout.findViewById(R.id.filter_btn_save);
		UIUtils.setCustomFont(btnSave, Constants.FONT_OPENSANS_CONDBOLD, R.string.text_save);
		btnReset = (Button) layout.findViewById(R.id.filter_btn_reset);
		UIUtils.setCustomFont(btnReset, Constants.FONT_OPENSANS_CONDBOLD, R.string.text_reset);
		
		btnClose.setOnClickListener(closeListener);
		btnSave.setOnClickListener(saveListener);
		btnReset.setOnClickListener(resetListener);
		
		// Read before the two requests below, which ask for the genres and BPM range of this
		// content type.
		contentType = getArguments().getString("contentType");
		
		apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
		// Both replies come back asynchronously and may arrive in either order. Each callback
		// touches only its own views, and a failure of either goes to the same errorListener.
		apiHelper.getGenresList(contentType, genresListener, errorListener);
		apiHelper.getBPMRange(contentType, bpmListener, errorListener);
		
		savedFilter = (Filter) getArguments().getParcelable("filter");
		
		// Artist and title can be restored at once, while genre and BPM wait for their responses.
		if(savedFilter != null) {
			edtArtist.setText(savedFilter.artist);
			edtTitle.setText(savedFilter.title);
		}
		
		return dialog;
	}
	
	private View.OnClickListener resetListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Without a listener, reset does nothing. With one, it reports a cleared filter and
			// puts the fields back to the genre hint and the last loaded bounds, and the dialog
			// stays open.
			if(filterListener != null) {
				filterListener.onFilterChanged(null);
				spGenres.setSelection(0);
				edtArtist.setText("");
				edtTitle.setText("");
				seekBPM.setSelectedMinValue(BPM_MIN_VALUE);
				seekBPM.setSelectedMaxValue(BPM_MAX_VALUE);
				tvBPMMin.setText(String.valueOf(BPM_MIN_VALUE));
				tvBPMMax.setText(String.valueOf(BPM_MAX_VALUE));
			}
		}
	};
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Filter filter = new Filter();
			// Text is trimmed, so blank input becomes an empty string rather than null.
			filter.artist = edtArtist.getText().toString().trim();
			filter.title = edtTitle.getText().toString().trim();
			filter.minBPM = seekBPM.getSelectedMinValue();
			filter.maxBPM = seekBPM.getSelectedMaxValue();
			filter.contentType = contentType;
			
			// Position 0 is the hint row added by genresListener, so genre stays unset unless a
			// real genre is picked.
			if(spGenres.getSelectedItemPosition() > 0) {
				filter.genre = (String) spGenres.getSelectedItem();
			}
			
			// With no listener, the click builds the filter and does nothing more, and the dialog
			// stays open.
			if(filterListener != null) {
				filterListener.onFilterChanged(filter);
				getDialog().dismiss();
			}
		}
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getDialog().dismiss();
		}
	};
	
	/**
	 * Keeps both labels showing the selected values while dragging, since bpmListener turns on
	 * notify-while-dragging.
	 */
	private RangeSeekBar.OnRangeSeekBarChangeListener bpmChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {
			tvBPMMin.setText(String.valueOf(minValue));
			tvBPMMax.setText(String.valueOf(maxValue));
		}
	};
	
	private RangeSeekBar.OnThumbMovedListener bpmMovedListener = new RangeSeekBar.OnThumbMovedListener() {
		
		@Override
		public void onThumbMoved(float value, boolean isMaxThumb) {

			// Centres each label over its thumb, with value being the thumb's x position in
			// pixels. Example: a bar 600 wide with the max thumb at 450 and a label 40 wide gives
			// a right margin of 600 - 450 - 20 = 130. A min thumb at 100 with the same label gives
			// a left margin of 80.
			if(isMaxThumb) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tvBPMMax.getLayoutParams();
				p.rightMargin = seekBPM.getWidth() - (int) value - (tvBPMMax.getWidth() / 2);
				tvBPMMax.setLayoutParams(p);
			} else {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tvBPMMin.getLayoutParams();
				p.leftMargin = (int) value - (tvBPMMin.getWidth() / 2);
				tvBPMMin.setLayoutParams(p);
			}
		}
	};
	
	/** Genres List Loaded Listener */
	private final Response.Listener<List<String>> genresListener = new Response.Listener<List<String>>() {

		@Override
		public void onResponse(List<String> response) {
			
			UIUtils.hideProgress((ActionBarActivity) getActivity());
			
			// A reply can arrive after the fragment has left its activity. In that case
			// getActivity is null and the views are left alone.
			if(getActivity() != null) {
				
				List<String> genres = new ArrayList<String>();
				// The hint goes first, so spinner index equals response index + 1. Save and reset
				// both rely on index 0 being this hint.
				genres.add(getString(R.string.hint_genre));
				genres.addAll(response);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_genres, genres);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_genres);
				
				spGenres.setAdapter(adapter);
				
				if(savedFilter != null) {
					// Looks the saved genre up in the raw response, which is why the index is
					// shifted by one. Example: with response [A, B, C] and saved genre B, pos is 1
					// and row 2 is selected. A null or absent genre gives -1 and leaves the hint
					// selected.
					int pos = response.indexOf(savedFilter.genre);
					if(pos > -1) {
						spGenres.setSelection(pos + 1);
					}
				}
			}
		}
	};
	
	/** BPM Range Loaded Listener **/
	private final Response.Listener<Bundle> bpmListener = new Response.Listener<Bundle>() {

		@Override
		public void onResponse(Bundle response) {
			
			if(getActivity() != null) {
				
				// Overwrites the shared bounds, so a later reset returns to this range.
				BPM_MIN_VALUE = response.getInt("min");
				BPM_MAX_VALUE = response.getInt("max");
				
				// Bounds and step size are set before initialize is called, and the listeners are
				// attached only after that.
				seekBPM.setMinValue(BPM_MIN_VALUE);
				seekBPM.setMaxValue(BPM_MAX_VALUE);
				seekBPM.setStepSize(BPM_STEP_SIZE);
				seekBPM.initialize();
				
				seekBPM.setNotifyWhileDragging(true);
				seekBPM.setOnRangeSeekBarChangeListener(bpmChangeListener);
				seekBPM.setOnThumbMoveListener(bpmMovedListener);
				
				// Labels first show the full range, and a saved filter then replaces both the
				// thumbs and the labels with its own values.
				tvBPMMin.setText(String.valueOf(BPM_MIN_VALUE));
				tvBPMMax.setText(String.valueOf(BPM_MAX_VALUE));
				
				if(savedFilter != null) {
					seekBPM.setSelectedMinValue(savedFilter.minBPM);
					seekBPM.setSelectedMaxValue(savedFilter.maxBPM);
					tvBPMMin.setText(String.valueOf(savedFilter.minBPM));
					tvBPMMax.setText(String.valueOf(savedFilter.maxBPM));
				}
			}
		}
	};
	
	/**	Error Listener for Response **/
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			
			UIUtils.hideProgress((ActionBarActivity) getActivity());
			
			// Authentication failures get their own message and any other error gets a generic
			// one. Both are logged with their stack trace.
			if(error instanceof AuthFailureError) {
				UIUtils.showToast(getActivity(), R.string.error_authenicating_error);
			} else {
				UIUtils.showToast(getActivity(), R.string.error_data_processing);
			}
			
			Log.e("LatinoMusic", error.getMessage(), error);
		}
	};
	
	/**
	 * Implemented by the screen that opens the dialog. A null argument means the filter was
	 * cleared.
	 */
	interface OnFilterChangedListener {
		
		public void onFilterChanged(Filter filter);
	}
}
