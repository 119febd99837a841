package com.lannetec.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lannetec.android.net.HTTPUtils;
import com.lannetec.android.provider.LatinoMusicContract;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a page of songs (the main feed with GET, a search with POST and the filter as body) and
 * inserts every song into the audio table. On success the listener receives the song ids in the
 * order of the response.
 */
public class AudioRequest extends JsonRequest<List<Integer>> {
    private Context context;

    public AudioRequest(Context context, int method, String url, String requestBody,
            Response.Listener<List<Integer>> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HTTPUtils.addCookies(context);
    }

    @Override
    protected Response<List<Integer>> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Every song is parsed before the batch runs, so a malformed entry inserts nothing.
            JSONArray jsonArray = new JSONArray(jsonString);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            List<Integer> ids = new ArrayList<Integer>();

            for (int c = 0; c < jsonArray.length(); c++) {
                JSONObject song = jsonArray.getJSONObject(c);

                operations.add(ChartRequest.parseAudioRecord(song));
                ids.add(song.getInt("id"));
            }

            ContentResolver resolver = context.getContentResolver();
            resolver.applyBatch(LatinoMusicContract.CONTENT_AUTHORITY, operations);

            result = Response.success(ids,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));

        } catch (JSONException je) {
            result = Response.error(new ParseError(je));

        } catch (RemoteException re) {
            result = Response.error(new VolleyError(re));

        } catch (OperationApplicationException oe) {
            result = Response.error(new VolleyError(oe));

        }
        return result;
    }

}
