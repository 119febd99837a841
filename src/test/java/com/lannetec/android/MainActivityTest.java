/*
 * Adds song 1 to the server's favorites, opens MainActivity and waits for a favorites badge
 * showing "1". Clicking the badge's parent opens FavoritesActivity. The test then opens the drawer
 * with the home item and picks items 1 and 2, expecting the action bar title to become "Radio
 * Charts" and then "Packages". findBadge looks for the badge through the decor view's tree.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.favorites.FavoritesActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void drawerSwitchesSectionsAndTheFavoritesBadgeOpensFavorites() throws Exception {
        signIn();
        final boolean[] added = new boolean[1];
        ApiHelper.getInstance(app).addToFavorites("song", 1, response -> added[0] = true,
                error -> fail(error.toString()));
        // Added before MainActivity opens, so the badge's count already includes it.
        await(() -> added[0]);

        MainActivity activity = open(MainActivity.class, null);
        assertEquals("Main Feed", activity.getSupportActionBar().getTitle());
        View decor = activity.getWindow().getDecorView();
        // The badge must both exist and be shown, since it can sit in the tree while hidden.
        await(() -> findBadge(decor) != null && findBadge(decor).isShown());
        assertEquals("1", findBadge(decor).getText().toString());
        ((View) findBadge(decor).getParent()).performClick();
        assertEquals(FavoritesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ListView drawer = (ListView) activity.findViewById(R.id.main_drawer_list);
        // The home item opens the drawer before each item click.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(drawer).performItemClick(1);
        await(() -> "Radio Charts".equals(activity.getSupportActionBar().getTitle()));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(drawer).performItemClick(2);
        await(() -> "Packages".equals(activity.getSupportActionBar().getTitle()));
    }

    /**
     * Returns the first BadgeView in depth-first order, or null if the tree holds none. A view
     * that is itself a BadgeView is returned without searching its children.
     */
    private static BadgeView findBadge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView badge = findBadge(((ViewGroup) view).getChildAt(i));
                if (badge != null) {
                    return badge;
                }
            }
        }
        return null;
    }
}
