/*
 * Fetches a chart over GET with headers from HTTPUtils.addCookies, turns each entry of the
 * response's "songs" array into an insert on the Audio table, and applies them all as one provider
 * batch. Volley calls parseNetworkResponse on its worker thread, so both the parsing and the
 * database writes happen off the main thread. The listener receives true only after the batch has
 * been applied. Parse failures reach the error listener as ParseError and provider failures as a
 * plain VolleyError.
 */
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartRequest extends JsonRequest<Boolean> {
    private Context context;
    /**
     * Collected inserts for the batch; parseNetworkResponse appends to this list and hands it to
     * applyBatch, which runs them in array order.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public ChartRequest(Context context, String url, Response.Listener<Boolean>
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
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            // Decodes the body with the charset named in the Content-Type header, falling back to
            // Volley's default when the header names none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject object = new JSONObject(jsonString);
            // The top level must be an object holding a "songs" array; a bare array or a missing
            // key throws JSONException and becomes a ParseError.
            JSONArray songs = object.getJSONArray("songs");

            for (int c = 0; c < songs.length(); c++) {
                JSONObject song = songs.getJSONObject(c);

                operations.add(parseAudioRecord(song));

            }

            // Every entry is parsed before the first write, so one malformed song means nothing is
            // inserted.
            ContentResolver resolver = context.getContentResolver();
            resolver.applyBatch(LatinoMusicContract.CONTENT_AUTHORITY, operations);


            result = Response.success(true,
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

    /**
     * Builds one Audio insert from a song object; every field is required, so a missing key or a
     * wrong type throws JSONException. The boolean "favorite" is stored as an integer: true gives
     * isFavorite 1 and false gives 0. Package-private and static.
     */
    static ContentProviderOperation parseAudioRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(LatinoMusicContract.Audio.CONTENT_URI);
        builder.withValue("id", jsonObject.getInt("id"));
        builder.withValue("title", jsonObject.getString("title"));
        builder.withValue("artist", jsonObject.getString("artist"));
        builder.withValue("genre", jsonObject.getString("genre"));
        builder.withValue("bpm", jsonObject.getInt("bpm"));
        builder.withValue("length", jsonObject.getString("length"));
        builder.withValue("isFavorite", jsonObject.getBoolean("favorite") ? 1 : 0);

        return builder.build();
    }

}
