/*
 * Signs the user in. onCreate sets up the form, and when a non-empty user token is already stored
 * in Prefs it opens MainActivity and finishes at once. Otherwise onLogin validates both fields,
 * checks connectivity, sends the credentials through ApiHelper and shows a non-cancelable progress
 * dialog. The two listener fields receive the outcome: success closes the dialog and replaces this
 * screen with MainActivity, while failure closes it, shows a wrong email or password toast and
 * logs the error.
 */
package com.lannetec.android.ui.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannetec.android.R;
import com.lannetec.android.net.ApiHelper;
import com.lannetec.android.ui.MainActivity;
import com.lannetec.android.ui.widget.ValidatedEditText;
import com.lannetec.android.util.Constants;
import com.lannetec.android.util.Prefs;
import com.lannetec.android.util.UIUtils;
import com.lannetec.android.util.Utils;

public class LoginActivity extends AppCompatActivity {

    private ValidatedEditText edtEmail;
    private ValidatedEditText edtPassword;
    private Button btnLogin;
    private ProgressDialog progress;
    private ApiHelper apiHelper;

    /**
     * Finishing after starting MainActivity removes the login screen from the back stack, so Back
     * from the main screen does not return here.
     */
    private final Response.Listener<Boolean> loginListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Every error reaches this same message, network failures included.
            UIUtils.showToast(getBaseContext(), R.string.error_wrong_email_or_password);
            Log.e("LatinoMusic", error.getMessage(), error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        edtEmail = (ValidatedEditText) findViewById(R.id.login_edt_email);
        edtPassword = (ValidatedEditText) findViewById(R.id.login_edt_password);
        //Password edit text changes its font-family; the custom font doesn't conveys the
        //bullets (passwords) so we just simply set the default font (Roboto)
        edtPassword.setTypeface(Typeface.DEFAULT);
        edtPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnLogin = (Button) findViewById(R.id.login_btn_login);

        UIUtils.setCustomFont(btnLogin, Constants.FONT_OPENSANS_CONDBOLD, R.string.text_login);

        // A stored token counts as signed in; its validity is not checked here.
        boolean tokenPresent = !TextUtils.isEmpty(Prefs.getStringProperty(this,
                R.string.key_user_token));
        if (tokenPresent) {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        }
    }

    @SuppressWarnings("unused")
    public void onLogin(View v) {
        // Nothing happens unless both fields pass validation, and while offline only a toast is
        // shown and no request is sent.
        if (ValidatedEditText.validateAll(true, edtEmail, edtPassword)) {
            if (!Utils.isInternetAvailable(this)) {
                UIUtils.showToast(this, R.string.error_no_internet_connection);
            } else {
                // ApiHelper is given the application context rather than the activity. The dialog
                // is created only after the request is queued, which is why both listeners check
                // it for null before dismissing.
                apiHelper = ApiHelper.getInstance(getApplicationContext());
                String email = edtEmail.getText().toString();
                String password = edtPassword.getText().toString();
                apiHelper.login(email, password, loginListener, errorListener);
                progress = new ProgressDialog(this);
                progress.setTitle(getString(R.string.dialog_loading));
                progress.setMessage(getString(R.string.dialog_signing_in));
                // Back cannot dismiss the dialog; only the two listeners close it, which keeps the
                // form blocked while the request runs.
                progress.setCancelable(false);
                progress.show();
            }
        }
    }
}
