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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the BPM range of one content type. On success the listener receives a Bundle with the
 * ints "min" and "max".
 */
public class BPMRangeRequest extends JsonRequest<Bundle> {
    private Context context;

    public BPMRangeRequest(Context context, String url, Response.Listener<Bundle>
            listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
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
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);

            Bundle bundle = new Bundle();
            bundle.putInt("min", jsonObject.getInt("min"));
            bundle.putInt("max", jsonObject.getInt("max"));

            result = Response.success(bundle,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
