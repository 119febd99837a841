/*
 * Lists the available charts under two headings and opens one in ChartsActivity. onCreateView
 * inflates the layout and sets the heading fonts, and onActivityCreated then appends one row per
 * chart, each tagged with its chart key, under top downloads or radio. A tap sends the section
 * type, the row's tag and its text to showChart, which passes them to ChartsActivity as extras. A
 * Favorites loader counts rows for the favorites menu badge, and attaching reports this section to
 * MainActivity.
 */
package com.lannetec.android.ui.charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannetec.android.R;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.UIUtils;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Fragment listing the top downloads and radio charts.
 */
public class ChartsFragment extends Fragment {

    private LinearLayout llTopDownloads;
    private LinearLayout llRadio;
    private ApiHelper apiHelper;
    LayoutInflater inflater;
    private MenuItem menuFavorites;
    private BadgeView favoritesBadge;

    private static final int LOADER_FAVORITES = 100;

    /**
     * The host must be MainActivity, because the casts below fail for any other activity. It sets
     * the section title and restores the action bar.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(R.string.title_radio_charts);
        ((MainActivity) activity).restoreActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_charts, container, false);
        //top downloads
        llTopDownloads = (LinearLayout) view.findViewById(R.id.charts_layout_top_downloads);
        //radio charts
        llRadio = (LinearLayout) view.findViewById(R.id.charts_layout_radio_charts);

        TextView tvTopDownloads = (TextView) view.findViewById(R.id.charts_tv_top_downloads);
        UIUtils.setCustomFont(tvTopDownloads, Constants.FONT_OPENSANS_CONDBOLD,
                R.string.title_top_downloads);

        TextView tvRadioCharts = (TextView) view.findViewById(R.id.charts_tv_radio_charts);
        UIUtils.setCustomFont(tvRadioCharts, Constants.FONT_OPENSANS_CONDBOLD,
                R.string.title_radio_charts);
        return view;
    }


    /**
     * Works only on rows built by addTopDownloadsChart, whose clicked view is the TextView
     * carrying a String tag; e.g. the weekly row calls showChart("top_downloads", "weekly", its
     * text).
     */
    private View.OnClickListener onTopChartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChart("top_downloads", (String) v.getTag(), ((TextView) v).getText().toString());
        }
    };

    private View.OnClickListener onRadioChartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChart("radio", (String) v.getTag(), ((TextView) v).getText().toString());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so both layouts already exist. inflater must be set before the
        // add calls below, which use it.
        super.onActivityCreated(savedInstanceState);
        apiHelper = ApiHelper.getInstance(getActivity().getApplicationContext());
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows appear in the order of these calls, three per section.
        addTopDownloadsChart(R.string.text_daily_top_10, "daily");//Daily Top 10
        addTopDownloadsChart(R.string.text_weekly_top_10, "weekly");//Weekly Top 10
        addTopDownloadsChart(R.string.text_monthly_top_10, "monthly");//Monthly Top 10
        addRadioChart(R.string.chart_top_40, "latino_top");//"Top 40" Chart
        addRadioChart(R.string.chart_regional_mexicano, "regional_mexicano");//"Regional Mexicano" Chart
        addRadioChart(R.string.chart_tropical, "tropical");//"Tropical" Chart

        getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);

        // Without this, onCreateOptionsMenu is never called and the favorites item is not shown.
        setHasOptionsMenu(true);//Enable options menu for the fragment

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Here inflater is the MenuInflater parameter, which hides the LayoutInflater field of the
        // same name.
        inflater.inflate(R.menu.favorites, menu);
        menuFavorites = menu.findItem(R.id.action_favorites);
        // The favorites count may have loaded before this menu existed; init hands it on again.
        getLoaderManager().initLoader(LOADER_FAVORITES, null, favoritesLoader);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each call inflates a fresh row and appends it, so calling it twice with one tag lists that
     * chart twice.
     */
    private void addTopDownloadsChart(int title, String tag) {
        View view = inflater.inflate(R.layout.charts_menu_item, null);
        TextView tvChart = (TextView) view.findViewById(R.id.chart_tv_item);
        UIUtils.setCustomFont(tvChart, Constants.FONT_OPENSANS_CONDBOLD, title);
        tvChart.setTag(tag);
        tvChart.setOnClickListener(onTopChartClickListener);
        llTopDownloads.addView(view);
    }

    private void addRadioChart(int title, String tag) {
        View view = inflater.inflate(R.layout.charts_menu_item, null);
        TextView tvChart = (TextView) view.findViewById(R.id.chart_tv_item);
        UIUtils.setCustomFont(tvChart, Constants.FONT_OPENSANS_CONDBOLD, title);
        tvChart.setTag(tag);
        // Radio rows use the other click listener, which sends type "radio".
        tvChart.setOnClickListener(onRadioChartClickListener);
        llRadio.addView(view);
    }

    /**
     * The extra keys "type", "chart" and "title" must match the ones ChartsActivity reads in its
     * onCreate.
     */
    private void showChart(String type, String chart, String title) {
        Intent intent = new Intent(getActivity(), ChartsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("chart", chart);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private LoaderManager.LoaderCallbacks<Cursor> favoritesLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries every Favorites row with all columns; only the row count is used.
            return new CursorLoader(getActivity(), LatinoMusicContract.Favorites.CONTENT_URI, null, null, null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The badge gets the row count, e.g. 0 for an empty table, and menuFavorites stays
            // null until onCreateOptionsMenu has run.
            UIUtils.setFavoritesIcon(getActivity(), menuFavorites, favoritesBadge, data.getCount());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            //Nothing to do
        }
    };
}
