/*
 * Posts the given JSON body as a login request. It then stores the token, email, name, dj_name and
 * avatar from the response object into Prefs under their string-resource keys, and delivers true.
 * Unlike the other requests in this package, it adds no extra headers. A body that is not a JSON
 * object yields a ParseError and writes nothing.
 */
package com.lannetec.android.net.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lannetec.android.R;
import com.lannetec.android.util.Prefs;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends JsonRequest<Boolean> {
    private Context context;

    public LoginRequest(Context context, String url, String requestBody, Response.Listener<Boolean>
            listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener,
                errorListener);
        this.context = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject json = new JSONObject(jsonString);

            // optString does not throw on absent keys, so a response missing one of these fields
            // still succeeds and still writes that key.
            String token = json.optString("token");
            String email = json.optString("email");
            String name = json.optString("name");
            String dj_name = json.optString("dj_name");
            String avatar = json.optString("avatar");


            // These writes happen inside parseNetworkResponse on Volley's worker thread, before
            // the listener is notified.
            Prefs.setStringProperty(context, R.string.key_user_token, token);
            Prefs.setStringProperty(context, R.string.key_user_email, email);
            Prefs.setStringProperty(context, R.string.key_user_name, name);
            Prefs.setStringProperty(context, R.string.key_dj_name, dj_name);
            Prefs.setStringProperty(context, R.string.key_avatar, avatar);

            result = Response.success(true,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

}
