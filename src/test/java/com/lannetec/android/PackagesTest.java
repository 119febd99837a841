/*
 * Opens the packages section of MainActivity and waits for the packages and the fragment's
 * subscriptions map to load. Both packages are stored in the provider, but only one row, the
 * monthly one, is shown. Its price reads "1299", with "99" under a single CustomCharacterSpan. A
 * click with no purchase set shows no toast. A click after IabHelper.setPurchaseForTest ends in
 * the "Subscription purchased!" toast, and only that one toast appears in the whole test.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannetec.android.billing.IabHelper;
import com.lannetec.android.provider.LatinoMusicContract;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.util.CustomCharacterSpan;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackagesTest extends AppTestBase {

    @Test
    public void theMonthlyPackageIsShownAndOnlyAPaidPurchaseIsPosted() throws Exception {
        MainActivity main = openSection(2);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        LinearLayout packages = (LinearLayout) fragment.getView();
        // A purchase also needs the SKUs, which a second loader reads after the download.
        await(() -> packages.getChildCount() == 1 && !((Map<?, ?>) field(fragment, "subscriptions")).isEmpty());
        assertEquals(List.of("1 Monthly 12.99 com.lannetec.monthly", "2 Yearly 119.99 com.lannetec.yearly"),
                storedPackages());
        View row = packages.getChildAt(0);
        assertEquals("Monthly", text(row, R.id.package_tv_month));
        assertEquals("recurring subscription", text(row, R.id.package_tv_subscription));
        Spanned price = (Spanned) ((TextView) row.findViewById(R.id.package_tv_price)).getText();
        // The stored 12.99 appears without its point as "1299", with the cents marked by the span
        // checked below.
        assertEquals("1299", price.toString());
        CustomCharacterSpan[] raised = price.getSpans(0, price.length(), CustomCharacterSpan.class);
        assertEquals(1, raised.length);
        assertEquals("99", price.subSequence(price.getSpanStart(raised[0]), price.getSpanEnd(raised[0])).toString());

        // The billing stand-in answers unpaid: nothing is posted.
        row.performClick();
        // Runs main-looper work, so any toast from this click would already be showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        IabHelper.setPurchaseForTest("com.lannetec.monthly", "order-1");
        // The purchase is cleared in finally, so a failed wait does not leave it set.
        try {
            row.performClick();
            await(() -> "Subscription purchased!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            IabHelper.setPurchaseForTest(null, null);
        }
        // One toast in all confirms the unpaid click showed none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private List<String> storedPackages() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(LatinoMusicContract.Packages.CONTENT_URI,
                new String[] {"id", "name", "price", "android_id"}, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
                        + cursor.getString(3));
            }
        }
        return rows;
    }
}
