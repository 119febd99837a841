package com.lannetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.auth.LoginActivity;
import com.lannetec.android.ui.widget.ValidatedEditText;
import com.lannetec.android.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void signInStoresTheUserAndOpensMain() throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_email)).setText(EMAIL);
        ((ValidatedEditText) activity.findViewById(R.id.login_edt_password)).setText(PASSWORD);
        activity.findViewById(R.id.login_btn_login).performClick();
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EMAIL, Prefs.getStringProperty(app, R.string.key_user_email));
        assertEquals("DJ Carlitos", Prefs.getStringProperty(app, R.string.key_dj_name));
        assertTrue(Prefs.getStringProperty(app, R.string.key_user_token).length() > 10);
    }
}
