/*
 * Sends a GET with headers from HTTPUtils.addCookies and checks that the response body is a JSON
 * array, then delivers a Bundle to the listener on success. Nothing from the array is read or
 * stored, so the result only signals that a well-formed array came back. A non-array body is
 * reported as a ParseError.
 */
package com.lannetec.android.net.request;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lannetec.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ChartsMenuRequest extends JsonRequest<Bundle> {
    private Context context;

    public ChartsMenuRequest(Context context, String url, Response.Listener<Bundle>
            listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener,
                errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HTTPUtils.addCookies(context);
    }

    @Override
    protected Response<Bundle> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            // Stays empty: no code below puts values into it before it is delivered.
            Bundle bundle = new Bundle();

            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Parsed only to reject malformed responses
            new JSONArray(jsonString);

            // The cache headers of the response decide whether Volley may cache this result.
            result = Response.success(bundle, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
