/*
 * Binds rows of a video cursor into list items and forwards user actions to optional listeners.
 * newView builds each item once and caches its child views in a ViewHolder. bindView fills those
 * views for the current row, loads the thumbnail through a Volley ImageLoader and fires the
 * next-page callback near the end of the cursor. The isFavorites flag chosen at construction
 * decides whether each row's button means add or remove. A listener that was never set makes its
 * trigger do nothing.
 */
package com.lannetec.android.ui.video;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lannetec.android.R;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.util.BitmapLruCache;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.UIUtils;

public class VideoAdapter extends CursorAdapter {

    public interface OnNextPageListener {
        void onNextPage();
    }

    public interface OnAddToFavoritesListener {
        void onAddedToFavorites(int videoId);
    }

    public interface OnRemovedFromFavoritesListener {
        void onRemovedFromFavorites(int videoId);
    }

    /**
     * The next page is requested when row count - 3 is bound. With 20 rows that is position 17,
     * and with 3 rows it is position 0. With fewer than 3 rows the target position is negative, so
     * the request never fires.
     */
    private static final int NEXT_PAGE_OFFSET = 3;

    /**
     * The holder is stored as the view's plain tag, while the video id uses the keyed tag
     * R.id.video_id, so the two do not overwrite each other.
     */
    class ViewHolder {
        TextView tvArtist;
        TextView tvTitle;
        TextView tvGenre;
        TextView tvLength;
        NetworkImageView imThumb;
        ImageView imAdd;
    }

    private final LayoutInflater inflater;
    private ImageLoader imageLoader;
    private OnNextPageListener nextPageListener;
    private OnAddToFavoritesListener addToFavoritesListener;
    private OnRemovedFromFavoritesListener removedFromFavoritesListener;
    private boolean isFavorites;


    public VideoAdapter(Context context, Cursor c, boolean isFavorites) {
        // Passing false turns off auto-requery, so fresh cursors come in through swapCursor.
        super(context, c, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter instance gets its own bitmap cache; the request queue is the app's one.
        imageLoader = new ImageLoader(ApiHelper.getInstance(context).getRequestQueue(), new BitmapLruCache());
        this.isFavorites = isFavorites;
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
        // The child lookups run once per inflated view. Recycled views reuse the holder in
        // bindView.
        View view = inflater.inflate(R.layout.list_item_video, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.tvArtist = (TextView) view.findViewById(R.id.video_tv_artist);
        holder.tvTitle = (TextView) view.findViewById(R.id.video_tv_title);
        holder.tvGenre = (TextView) view.findViewById(R.id.video_tv_genre);
        holder.tvLength = (TextView) view.findViewById(R.id.video_tv_length);
        holder.imThumb = (NetworkImageView) view.findViewById(R.id.video_im_thumb);
        holder.imAdd = (ImageView) view.findViewById(R.id.video_btn_add);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The "id" column is the server's video id, which the click handlers pass on. Each column
        // index is looked up again for every bind.
        int videoId = cursor.getInt(cursor.getColumnIndex("id"));

        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String genre = cursor.getString(cursor.getColumnIndex("genre"));
        String length = cursor.getString(cursor.getColumnIndex("length"));
        String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        // Any value above 0 in the isFavorite column counts as favorited.
        boolean isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) > 0;

        UIUtils.setCustomFont(holder.tvArtist, Constants.FONT_OPENSANS_SEMIBOLD, artist);
        UIUtils.setCustomFont(holder.tvTitle, Constants.FONT_OPENSANS_SEMIBOLD, title);
        UIUtils.setCustomFont(holder.tvGenre, Constants.FONT_OPENSANS_LIGHT, genre);
        UIUtils.setCustomFont(holder.tvLength, Constants.FONT_OPENSANS_LIGHT, length);
        // thumb is treated as a path relative to the fixed host.
        holder.imThumb.setImageUrl("https://www.videohub.example/" + thumb, imageLoader);

        // load next page in the end of list
        if (cursor.getPosition() == cursor.getCount() - NEXT_PAGE_OFFSET && nextPageListener != null) {
            // This fires every time that position is bound, including when the user scrolls back
            // over it. Once a new page raises the count, the trigger position moves to the new
            // end.
            nextPageListener.onNextPage();
        }

        // In favorites mode the button always shows the remove icon. In feed mode it is INVISIBLE,
        // keeping its space, for rows already favorited.
        if (isFavorites) {
            holder.imAdd.setVisibility(View.VISIBLE);
            holder.imAdd.setImageResource(R.drawable.ic_remove_white);
            holder.imAdd.setOnClickListener(onRemoveListener);
            // The id on the button tells the shared click listener which row was tapped.
            holder.imAdd.setTag(R.id.video_id, videoId);
        } else {
            holder.imAdd.setVisibility(isFavorite ? View.INVISIBLE : View.VISIBLE);
            holder.imAdd.setOnClickListener(onAddListener);
            holder.imAdd.setTag(R.id.video_id, videoId);
        }

        // The fragment's item click handler reads this row-level tag.
        view.setTag(R.id.video_id, videoId);
    }



    /**
     * A single listener instance serves every row, and each row's button carries its own id in its
     * tag.
     */
    private final View.OnClickListener onAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int videoId = (Integer) v.getTag(R.id.video_id);
            if (addToFavoritesListener != null) {
                addToFavoritesListener.onAddedToFavorites(videoId);
            }
        }
    };


    private final View.OnClickListener onRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int videoId = (Integer) v.getTag(R.id.video_id);
            if (removedFromFavoritesListener != null) {
                removedFromFavoritesListener.onRemovedFromFavorites(videoId);
            }
        }
    };

}
