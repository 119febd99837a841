/*
 * Drives the filter dialog on MainActivity's feeds. On the audio tab the dialog loads song genres
 * and a BPM range. Save with Ranchera and 86 to 97 BPM narrows the list to four songs and swaps
 * the filter icon. The filter survives a tab round trip, and reopening the dialog shows it until
 * Reset brings back the full feed, the plain icon and the range. On the video tab the range
 * differs, and an artist text alone narrows the videos to three.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.widget.RangeSeekBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterTest extends AppTestBase {

    @Test
    public void saveSearchesTheAudioTabAndResetBringsBackTheFeed() throws Exception {
        signIn();
        MainActivity activity = open(MainActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.main_feed_list_audio);
        // Waits for the first page, so the later counts come from the search and not from the
        // initial load.
        await(() -> list.getCount() == 20);

        MenuItem filterItem = filterItem(activity);
        Dialog dialog = openFilter(activity, filterItem);
        Spinner genres = (Spinner) dialog.findViewById(R.id.filter_spinner_genre);
        TextView minLabel = (TextView) dialog.findViewById(R.id.filter_tv_bmp_min);
        TextView maxLabel = (TextView) dialog.findViewById(R.id.filter_tv_bmp_max);
        // Genres and range fill in separately, so both are waited for; a filled max label shows
        // the range has arrived.
        await(() -> genres.getAdapter() != null && maxLabel.getText().length() > 0);
        // The hint, then the catalogue's song genres; the songs' BPM range is 81 to 187.
        assertEquals(Arrays.asList("Genre", "Bachata", "Banda", "Corrido", "Cumbia", "Latin Pop", "Mariachi",
                "Merengue", "Norteño", "Ranchera", "Reggaeton", "Salsa"), spinnerItems(genres));
        assertEquals("81", minLabel.getText().toString());
        assertEquals("187", maxLabel.getText().toString());

        // The index is looked up rather than fixed, so it accounts for the "Genre" hint at
        // position 0.
        genres.setSelection(spinnerItems(genres).indexOf("Ranchera"));
        RangeSeekBar bpm = (RangeSeekBar) dialog.findViewById(R.id.filter_seekbar_bpm);
        // Both values fall within the 81 to 187 range loaded above.
        bpm.setSelectedMinValue(86);
        bpm.setSelectedMaxValue(97);
        dialog.findViewById(R.id.filter_btn_save).performClick();
        // Save closes the dialog at once, before the search has answered.
        assertFalse(dialog.isShowing());
        // The catalogue's Ranchera songs of 86 to 97 BPM, newest first.
        await(() -> list.getCount() == 4);
        assertEquals(Arrays.asList("Corazón del Desierto", "Viento de Plata", "Rosa Caliente", "Mar en la Playa"),
                titles(list, R.id.audio_tv_title));
        // Compares the resource the icon was made from, which tells the two drawables apart.
        assertEquals(R.drawable.ic_filter_discard, shadowOf(filterItem.getIcon()).getCreatedFromResId());
        // Back from the video tab, the audio tab searches again with the filter it keeps.
        tap(activity, R.id.main_feed_radiogroup_video, R.id.main_feed_radiogroup_audio);
        ListView again = (ListView) activity.findViewById(R.id.main_feed_list_audio);
        await(() -> again.getCount() == 4);

        // Opened again, the dialog shows the saved filter; Reset clears it and keeps the dialog open.
        dialog = openFilter(activity, filterItem);
        Spinner savedGenres = (Spinner) dialog.findViewById(R.id.filter_spinner_genre);
        TextView savedMin = (TextView) dialog.findViewById(R.id.filter_tv_bmp_min);
        // "86" in the min label, rather than 81, shows the new dialog took over the saved filter.
        await(() -> savedGenres.getAdapter() != null && "86".equals(savedMin.getText().toString()));
        assertEquals("Ranchera", savedGenres.getSelectedItem());
        dialog.findViewById(R.id.filter_btn_reset).performClick();
        // Reset alone starts the unfiltered search; the dialog is still open here.
        await(() -> again.getCount() == 20);
        assertEquals("Sombra del Norte", text(row(again, 1), R.id.audio_tv_title));
        assertEquals("Genre", savedGenres.getSelectedItem());
        assertEquals(R.drawable.ic_filter, shadowOf(filterItem.getIcon()).getCreatedFromResId());
        // Reset also returns the minimum to the range's low end of 81.
        assertEquals("81", savedMin.getText().toString());

        dialog.findViewById(R.id.filter_btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveOnTheVideoTabSearchesTheVideos() throws Exception {
        MainActivity activity = openVideoFeed();
        ListView list = (ListView) activity.findViewById(R.id.main_feed_list_video);

        Dialog dialog = openFilter(activity, filterItem(activity));
        TextView maxLabel = (TextView) dialog.findViewById(R.id.filter_tv_bmp_max);
        // 195 rather than the songs' 187 shows the dialog loaded the video range.
        await(() -> "195".equals(maxLabel.getText().toString()));
        ((EditText) dialog.findViewById(R.id.filter_edt_artist)).setText("sonora palmar");
        dialog.findViewById(R.id.filter_btn_save).performClick();
        // The catalogue's videos by Sonora Palmar, newest first.
        await(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("Camino de Papel", "Mar Rebelde", "Estrella en la Playa"),
                titles(list, R.id.video_tv_title));
    }

    private static List<String> spinnerItems(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Reads the adapter rather than the spinner's views, so every entry counts whether it is
        // shown or not.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    private static List<String> titles(ListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        // Binds each position through row, so entries the layout has not drawn are read as well.
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(text(row(list, i), titleId));
        }
        return titles;
    }
}
