/*
 * Opens the charts section of MainActivity, checks its two lists of chart titles, then taps the
 * third radio chart and opens ChartsActivity from the intent that was started. The expected songs
 * come from stubs/server/catalogue.json. They are the songs whose genre belongs to the tropical
 * format, ranked by radio plays, with ties broken by ascending id. Each row must show its 1-based
 * rank and that title, and the home item must finish the activity.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.charts.ChartsActivity;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ChartsTest extends AppTestBase {

    @Test
    public void aChartOpensUnderItsTitleWithItsSongsRankedInTheServersOrder() throws Exception {
        MainActivity main = openSection(1);
        LinearLayout radio = (LinearLayout) main.findViewById(R.id.charts_layout_radio_charts);
        assertEquals(List.of("Daily Top 10", "Weekly Top 10", "Monthly Top 10"),
                titles((LinearLayout) main.findViewById(R.id.charts_layout_top_downloads)));
        assertEquals(List.of("Latino Top 40", "Regional Mexicano", "Tropical"), titles(radio));

        ((LinearLayout) radio.getChildAt(2)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent MainActivity recorded is opened here, since nothing launches it on its own.
        ChartsActivity chart = open(ChartsActivity.class, intent);
        // Expected upper-cased, taken from the "Tropical" entry tapped above.
        assertEquals("TROPICAL", chart.getSupportActionBar().getTitle().toString());
        List<String> expected = tropicalByRadioPlays();
        ListView list = (ListView) chart.findViewById(R.id.charts_list_audio);
        await(() -> list.getAdapter().getCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            View row = row(list, i);
            // Index 0 must show rank "1", so the ranks are 1-based.
            assertEquals((i + 1) + " " + expected.get(i), text(row, R.id.audio_tv_chart_position)
                    + " " + text(row, R.id.audio_tv_title));
        }

        shadowOf(chart).clickMenuItem(android.R.id.home);
        assertTrue(chart.isFinishing());
    }

    private static List<String> titles(LinearLayout charts) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < charts.getChildCount(); i++) {
            titles.add(text(charts.getChildAt(i), R.id.chart_tv_item));
        }
        return titles;
    }

    /** The titles of the songs of the tropical format's genres, most radio plays first. */
    private static List<String> tropicalByRadioPlays() throws Exception {
        // The path is resolved against the working directory of the test run.
        JsonObject catalogue = JsonParser.parseString(Files.readString(Path.of("stubs/server/catalogue.json")))
                .getAsJsonObject();
        // The list of genre names that make up the tropical format. contains compares JSON
        // elements, so a song matches only when its genre is an equal JSON string.
        JsonArray genres = catalogue.getAsJsonObject("formats").getAsJsonArray("tropical");
        return catalogue.getAsJsonArray("songs").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(song -> genres.contains(song.get("genre")))
                .sorted(Comparator.comparingInt((JsonObject song) -> -song.get("radio_plays").getAsInt())
                        .thenComparingInt(song -> song.get("id").getAsInt()))
                .map(song -> song.get("title").getAsString()).collect(Collectors.toList());
    }
}
