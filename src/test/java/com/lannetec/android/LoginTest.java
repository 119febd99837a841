/*
 * Exercises LoginActivity in four tests. Valid credentials store the email, the DJ name and a
 * token, then open MainActivity. A blank or malformed email sets the field error and sends
 * nothing. A wrong password, and then a missing network, each show their toast, leave no dialog
 * showing and keep the activity open. A token that is already stored skips the form entirely.
 */
package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.auth.LoginActivity;
import com.lannetec.android.ui.widget.ValidatedEditText;
import com.lannetec.android.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void signInStoresTheUserAndOpensMain() throws Exception {
        final LoginActivity activity = open(LoginActivity.class, null);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_email)).setText(EMAIL);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_password)).setText(PASSWORD);
        activity.findViewById(R.id.login_btn_login).performClick();
        // Finishing marks the end of a successful sign-in, so the next started intent is read only
        // after it.
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EMAIL, Prefs.getStringProperty(app, R.string.key_user_email));
        // The form sets only the email and password, so this name was not typed in.
        assertEquals("DJ Carlitos", Prefs.getStringProperty(app, R.string.key_dj_name));
        // Only the length is checked, since the token's value is not fixed.
        assertTrue(Prefs.getStringProperty(app, R.string.key_user_token).length() > 10);
    }

    @Test
    public void anEmptyOrMalformedEmailShowsTheFieldErrorAndSendsNothing() throws Exception {
        LoginActivity activity = open(LoginActivity.class, null);
        ValidatedEditText email = (ValidatedEditText) activity.findViewById(R.id.login_edt_email);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_password)).setText(PASSWORD);
        // Pairs each bad email with its expected error: two spaces count as empty, and
        // "dj@example" counts as malformed.
        String[][] cases = {{"  ", "Please enter your email"}, {"dj@example", "Please enter a valid email"}};
        for (String[] emailAndError : cases) {
            email.setText(emailAndError[0]);
            activity.findViewById(R.id.login_btn_login).performClick();
            // getError returns a CharSequence, which String.valueOf turns into a String to
            // compare.
            assertEquals(emailAndError[1], String.valueOf(email.getError()));
            // Sending shows the "Signing in" dialog at once.
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertFalse(activity.isFinishing());
        // No token is stored, which shows that no sign-in went through.
        assertNull(Prefs.getStringProperty(app, R.string.key_user_token));
    }

    @Test
    public void aWrongPasswordOrNoNetworkShowsItsErrorAndStays() throws Exception {
        final LoginActivity activity = open(LoginActivity.class, null);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_email)).setText(EMAIL);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_password)).setText("wrong-password");
        activity.findViewById(R.id.login_btn_login).performClick();
        String wrong = app.getString(R.string.error_wrong_email_or_password);
        await(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the one sending showed, and it must be dismissed once the error
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // A null active network is how the test removes connectivity.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_password)).setText(PASSWORD);
        activity.findViewById(R.id.login_btn_login).performClick();
        // Checked right after the click with no wait, so the connection check happens before
        // anything is sent.
        assertEquals(app.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertNull(Prefs.getStringProperty(app, R.string.key_user_token));
    }

    @Test
    public void aStoredTokenPassesStraightToMain() {
        // Set before the activity opens, so it is already present when the activity starts.
        Prefs.setStringProperty(app, R.string.key_user_token, "stored-token");
        LoginActivity activity = open(LoginActivity.class, null);
        // Finishing straight away shows the activity passed on to MainActivity without any input.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
