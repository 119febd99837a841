package com.lannetec.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannetec.android.ui.favorites.FavoritesActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;
import java.util.Map;

public class UIUtils {

    /** Tag of the busy indicator that showProgress adds to an activity's content view. */
    private static final String TAG_PROGRESS = "UIUtils.progress";
    /** Tag of the badge inside the favorites item's action view. */
    private static final String TAG_FAVORITES_BADGE = "UIUtils.favoritesBadge";

    /** Typefaces by asset path; each font file is read once. */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private static Typeface getTypeface(Context context, String fontAsset) {
        Typeface typeface = typefaces.get(fontAsset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
            typefaces.put(fontAsset, typeface);
        }
        return typeface;
    }

    public static void setCustomFont(TextView textView, String fontAsset) {
        textView.setTypeface(getTypeface(textView.getContext(), fontAsset));
    }

    public static void setCustomFont(TextView textView, String fontAsset, String text) {
        setCustomFont(textView, fontAsset);
        textView.setText(text);
    }

    public static void setCustomFont(TextView textView, String fontAsset, int textRes) {
        setCustomFont(textView, fontAsset);
        textView.setText(textRes);
    }

    /**
     * Listeners may call this after their fragment was detached, with a null context; then nothing
     * is shown.
     */
    public static void showToast(Context context, int textRes) {
        if (context != null) {
            Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an indeterminate ProgressBar centred over the activity's content. It is added once and
     * reused; one hideProgress hides it whatever the number of showProgress calls.
     */
    public static void showProgress(ActionBarActivity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View progress = content.findViewWithTag(TAG_PROGRESS);
        if (progress == null) {
            progress = new ProgressBar(activity);
            ((ProgressBar) progress).setIndeterminate(true);
            progress.setTag(TAG_PROGRESS);
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(View.VISIBLE);
        progress.bringToFront();
    }

    public static void hideProgress(ActionBarActivity activity) {
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        View progress = content == null ? null : content.findViewWithTag(TAG_PROGRESS);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    public static void setActionBarTitle(Activity activity, ActionBar actionBar, String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Gives the favorites item an action view: its title with a badge holding the count. A click
     * on it opens FavoritesActivity. Callers keep no badge, so the one in the item's action view
     * is reused; a new menu item gets a new action view. Nothing happens while the item is null
     * (the menu is not created yet).
     */
    public static void setFavoritesIcon(Context context, MenuItem item, BadgeView badge, int count) {
        if (item == null) {
            return;
        }
        View actionView = MenuItemCompat.getActionView(item);
        if (badge == null && actionView != null) {
            badge = (BadgeView) actionView.findViewWithTag(TAG_FAVORITES_BADGE);
        }
        if (badge == null) {
            badge = createFavoritesActionView(context, item);
        }
        badge.setText(String.valueOf(count));
        badge.show();
    }

    /**
     * Builds the action view of the favorites item and returns its badge.
     */
    private static BadgeView createFavoritesActionView(Context context, MenuItem item) {
        FrameLayout layout = new FrameLayout(context);
        TextView title = new TextView(context);
        setCustomFont(title, Constants.FONT_OPENSANS_CONDBOLD);
        title.setText(item.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        // The padding leaves room at the top right for the badge.
        title.setPadding(padding, padding, padding, padding / 2);
        layout.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        BadgeView badge = new BadgeView(context, title);
        badge.setTag(TAG_FAVORITES_BADGE);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context viewContext = view.getContext();
                Intent intent = new Intent(viewContext, FavoritesActivity.class);
                // A base context (ChartsActivity passes one) can only start a new task.
                if (!(viewContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                viewContext.startActivity(intent);
            }
        });
        MenuItemCompat.setActionView(item, layout);
        return badge;
    }
}
