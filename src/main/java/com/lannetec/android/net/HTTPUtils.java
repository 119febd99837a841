package com.lannetec.android.net;

import android.content.Context;

import com.lannetec.android.R;
import com.lannetec.android.util.Prefs;

import java.util.HashMap;
import java.util.Map;

public class HTTPUtils {

    /**
     * The session headers that every request but login sends: the stored email and token as
     * cookies. A missing value is sent empty, which the server answers with 401.
     */
    public static Map<String, String> addCookies(Context context) {
        String email = Prefs.getStringProperty(context, R.string.key_user_email);
        String token = Prefs.getStringProperty(context, R.string.key_user_token);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", "user_email=" + (email == null ? "" : email)
                + "; user_token=" + (token == null ? "" : token));
        return headers;
    }
}
