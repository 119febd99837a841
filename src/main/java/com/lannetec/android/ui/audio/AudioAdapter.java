/*
 * Binds a cursor of audio tracks to list rows and drives playback through the shared AudioPlayer.
 * Each cursor load rebuilds queue, the track ids in cursor order, and hands it to the player, so
 * an index in queue matches a cursor position. currentTrackPosition and isPlaying change on row
 * taps and on player callbacks, and each change calls notifyDataSetChanged so bindView redraws the
 * current row with its seek bar and remaining time. Rows also offer add or remove favorites
 * buttons and ask for the next page near the end of the list.
 */
package com.lannetec.android.ui.audio;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannetec.android.R;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioAdapter extends CursorAdapter {

	/**
	 * Rows before the end at which paging is requested: with 20 rows, binding position 17 calls
	 * onNextPage.
	 */
	private static final int NEXT_PAGE_OFFSET = 3;
	
	private final LayoutInflater inflater;
	/**
	 * Track ids in cursor order; indexOf turns an id into a row position, and an id not found
	 * gives -1, which matches no row.
	 */
	private List<Integer> queue;
	private OnNextPageListener nextPageListener;
	private OnAddToFavoritesListener addToFavoritesListener;
	private OnRemovedFromFavoritesListener removedFromFavoritesListener;
	private AudioPlayer audioPlayer;
	/**
	 * Index of the current track in queue and the cursor; -1 means none, so bindView draws every
	 * row idle.
	 */
	private int currentTrackPosition = -1;
	private boolean isPlaying;
	/**
	 * Point at the seek bar and remaining-time text of the current row, set whenever that row is
	 * bound; the player's progress callbacks write into them.
	 */
	private SeekBar progress;
	private TextView tvRemain;
	private boolean isCharts;
	private boolean isFavorites;

	public AudioAdapter(Context context, Cursor cursor, boolean isCharts, boolean isFavorites) {
		super(context, cursor, false);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.queue = new ArrayList<Integer>();
		this.audioPlayer = AudioPlayer.getInstance(context);
		// Registers this adapter's callback on the shared player so playback events come back
		// here.
		this.audioPlayer.setCallback(playerCallback);
		
		buildQueue(cursor);
		
		this.isCharts = isCharts;
		this.isFavorites = isFavorites;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		
		// Rebuilding before the swap gives the player the new queue before rows rebind.
		buildQueue(cursor);
		
		return super.swapCursor(cursor);
	}

	public void setOnNextPageListener(OnNextPageListener nextPageListener) {
		this.nextPageListener = nextPageListener;		
	}
	
	public void setOnAddToFavoritesListener(OnAddToFavoritesListener listener) {
		this.addToFavoritesListener = listener;		
	}
	
	public void setOnRemoveFromFavoritesListener(OnRemovedFromFavoritesListener listener) {
		this.removedFromFavoritesListener = listener;		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_audio, parent, false);
		
		// Each child view is looked up once per inflated row; bindView reuses the holder from the
		// view's default tag.
		ViewHolder holder = new ViewHolder();
		holder.tvArtist = (TextView) view.findViewById(R.id.audio_tv_artist);
		holder.tvTitle = (TextView) view.findViewById(R.id.audio_tv_title);
		holder.tvBPM = (TextView) view.findViewById(R.id.audio_tv_bpm);
		holder.tvGenre = (TextView) view.findViewById(R.id.audio_tv_genre);
		holder.tvLength = (TextView) view.findViewById(R.id.audio_tv_length);
		holder.imToggle = (ImageView) view.findViewById(R.id.audio_btn_toggle);
		holder.imAdd = (ImageView) view.findViewById(R.id.audio_btn_favorites);
		holder.tvDuration = (TextView) view.findViewById(R.id.audio_tv_duration);
		holder.seekProgress = (SeekBar) view.findViewById(R.id.audio_seek_progress);
		holder.tvPosition = (TextView) view.findViewById(R.id.audio_tv_chart_position);
		
		view.setTag(holder);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		int audioId = cursor.getInt(cursor.getColumnIndex("id"));
		String artist = cursor.getString(cursor.getColumnIndex("artist"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String genre = cursor.getString(cursor.getColumnIndex("genre"));
		int bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
		String length = cursor.getString(cursor.getColumnIndex("length"));
		// Any positive isFavorite value counts as a favorite.
		boolean isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) > 0;
		
		UIUtils.setCustomFont(holder.tvArtist, Constants.FONT_OPENSANS_SEMIBOLD, artist);
		UIUtils.setCustomFont(holder.tvTitle, Constants.FONT_OPENSANS_SEMIBOLD, title);
		UIUtils.setCustomFont(holder.tvGenre, Constants.FONT_OPENSANS_LIGHT, genre);
		UIUtils.setCustomFont(holder.tvBPM, Constants.FONT_OPENSANS_LIGHT, String.format(context.getString(R.string.text_audio_bpm), bpm));
		UIUtils.setCustomFont(holder.tvLength, Constants.FONT_OPENSANS_LIGHT, length);
		
		// The id travels on the toggle button's keyed tag so the click listener can find the track
		// without the cursor.
		holder.imToggle.setTag(R.id.audio_id, audioId);
		holder.imToggle.setOnClickListener(onToggleListener);		
		
		if (isCharts) {
			holder.tvPosition.setVisibility(View.VISIBLE);
			// The rank is 1-based: position 0 shows "1".
			holder.tvPosition.setText(String.valueOf(cursor.getPosition() + 1));
		}
		
		// The current row shows a pause icon while playing and a play icon when paused, plus its
		// seek bar and remaining time.
		if (currentTrackPosition == cursor.getPosition()) {
			holder.imToggle.setImageResource(isPlaying? R.drawable.ic_media_pause : R.drawable.ic_media_play);
			holder.imToggle.setBackgroundResource(R.color.main_red);
			
			holder.seekProgress.setVisibility(View.VISIBLE);			
			holder.tvDuration.setVisibility(View.VISIBLE);
			
			progress = holder.seekProgress;
			progress.setOnSeekBarChangeListener(rewindListener);
			
			tvRemain = holder.tvDuration;
		} else {
			holder.imToggle.setImageResource(R.drawable.ic_media_play_black);
			holder.imToggle.setBackgroundResource(R.color.transparent);
			
			holder.seekProgress.setVisibility(View.GONE);
			holder.tvDuration.setVisibility(View.GONE);
		}
		
		// In a normal list the add button shows only on rows that are neither current nor
		// favorites; in the favorites list a remove button shows only on non-current favorites;
		// otherwise the button is INVISIBLE and keeps its space.
		if (!isFavorites) {
			if (currentTrackPosition != cursor.getPosition() && !isFavorite) {
				holder.imAdd.setOnClickListener(onAddListener);
				holder.imAdd.setTag(R.id.audio_id, audioId);
				holder.imAdd.setVisibility(View.VISIBLE);		
			} else {
				holder.imAdd.setVisibility(View.INVISIBLE);
			}
		} else {
			if (currentTrackPosition != cursor.getPosition() && isFavorite) {
				holder.imAdd.setImageResource(R.drawable.ic_remove);
				holder.imAdd.setOnClickListener(onRemoveListener);
				holder.imAdd.setTag(R.id.audio_id, audioId);
				holder.imAdd.setVisibility(View.VISIBLE);
			} else {
				
				holder.imAdd.setVisibility(View.INVISIBLE);
			}
		}
		
		// Fires each time that row is bound, including when it scrolls back into view, so the
		// listener may be called more than once per page.
		if (cursor.getPosition() == (cursor.getCount() - NEXT_PAGE_OFFSET)) {
			if (nextPageListener != null)
				nextPageListener.onNextPage();
		}
		
		// A keyed tag, so it doesn't replace the ViewHolder stored as the default tag.
		view.setTag(R.id.audio_id, audioId);
	}
	
	public void clearQueue() {
		// Empties the id list without calling the player; indexOf then gives -1 until the next
		// build.
		queue.clear();
	}

	private void buildQueue(Cursor cursor) {

		// A null or empty cursor leaves the previous queue and the player as they were.
		if (cursor != null && cursor.getCount() > 0) {
			
			queue.clear();
			
			cursor.moveToFirst();
			do {
				int audioId = cursor.getInt(cursor.getColumnIndex("id"));
				queue.add(audioId);
			} while (cursor.moveToNext());
			// build the queue in the audio player and refresh its status
			// in case it's being used
			audioPlayer.setAudioQueue(queue);
			audioPlayer.refreshStatus();
		}
	}

	public interface OnNextPageListener {
		public void onNextPage();
	}
	
	public interface OnAddToFavoritesListener {
		void onAddedToFavorites(int audioId);
	}
	
	public interface OnRemovedFromFavoritesListener {
		void onRemovedFromFavorites(int audioId);
	}
	
	private final View.OnClickListener onAddListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int audioId = (Integer) view.getTag(R.id.audio_id);
			
			if (addToFavoritesListener != null) {
				addToFavoritesListener.onAddedToFavorites(audioId);
			}
		}
	};
	
	private final View.OnClickListener onRemoveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			final int audioId = (Integer) view.getTag(R.id.audio_id);
			
			if (removedFromFavoritesListener != null) {
				removedFromFavoritesListener.onRemovedFromFavorites(audioId);
			}
		}
	};
	
	private final View.OnClickListener onToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			int audioId = (Integer) view.getTag(R.id.audio_id);
			
			int position = queue.indexOf(audioId);
			
			// Tapping a different row starts that track; tapping the current row pauses or resumes
			// it.
			if (currentTrackPosition != position) {
				audioPlayer.play(audioId);
				currentTrackPosition = position;
			 } else {
				 audioPlayer.toggle();
			 }
			
			// Redraws so the highlight moves to the tapped row at once; isPlaying is updated later
			// by the player callbacks.
			notifyDataSetChanged();
		}
	};
	
	private final AudioPlayer.AudioPlayerCallback playerCallback = new AudioPlayer.AudioPlayerCallback() {
		
		@Override
		public void onTrackPlayed(int progress, int remain) {
			if (AudioAdapter.this.progress != null) {
				AudioAdapter.this.progress.setProgress(progress);
			}
			// Minutes and seconds both come from remain: two MINUTE units plus five SECOND units
			// show "- 02:05".
			if (tvRemain != null) {
				// The remaining time is a length, not a clock time: its minutes don't wrap at an hour.
				tvRemain.setText("- " + String.format("%02d:%02d", remain / Constants.MINUTE, remain / Constants.SECOND % 60));
			}
		}
		
		@Override
		public void onTrackBuffered(int progress) {
			if (AudioAdapter.this.progress != null) {
				AudioAdapter.this.progress.setSecondaryProgress(progress);
			}
		}

		@Override
		public void onPlaybackStarted(int audioId) {
			// The track is looked up again in queue, so a track missing from the current list
			// gives -1 and no row is highlighted.
			currentTrackPosition = queue.indexOf(audioId);
			isPlaying = true;
			notifyDataSetChanged();			
		}

		@Override
		public void onPlaybackPaused(int audioId) {
			currentTrackPosition = queue.indexOf(audioId);
			isPlaying = false;
			notifyDataSetChanged();			
		}

		@Override
		public void onPlaybackStopped() {
			// isPlaying is left unchanged; with no current row it isn't drawn.
			currentTrackPosition = -1;
			notifyDataSetChanged();
		}
	};
	
	private final SeekBar.OnSeekBarChangeListener rewindListener = new SeekBar.OnSeekBarChangeListener() {
		
		// The last position the user dragged to; progress set by onTrackPlayed is ignored by the
		// fromUser check.
		private int mProgress;
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only once the touch ends, so a drag doesn't seek at every step.
			audioPlayer.rewind(mProgress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				mProgress = progress;
			}
		}
	};			

	class ViewHolder {
		TextView tvArtist;
		TextView tvTitle;
		TextView tvGenre;
		TextView tvBPM;
		TextView tvDuration;
		TextView tvLength;
		TextView tvPosition;
		SeekBar seekProgress;
		ImageView imToggle;
		ImageView imAdd;
	}
	
}
