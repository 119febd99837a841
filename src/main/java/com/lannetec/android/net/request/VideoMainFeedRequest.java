/*
 * Fetches the main video feed over GET, turns each element of the top-level array into an insert
 * on the Video table, and applies all of them in one provider batch. Parsing finishes for the
 * whole array before any write, so a bad element means nothing is stored. The listener receives
 * true after the batch is applied. JSON problems arrive at the error listener as ParseError and
 * provider failures as VolleyError.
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

public class VideoMainFeedRequest extends JsonRequest<Boolean> {
    private Context context;
    /**
     * Inserts built from the feed, applied by applyBatch in array order.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public VideoMainFeedRequest(Context context, String url, Response.Listener<Boolean>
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
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // The body must be a top-level array, unlike the chart response, which wraps its list
            // in an object under "songs".
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int c = 0; c < jsonArray.length(); c++) {
                JSONObject jsonObject = jsonArray.getJSONObject(c);

                operations.add(parseVideoRecord(jsonObject));
            }

            ContentResolver resolver = context.getContentResolver();
            // applyBatch runs the inserts in order under LatinoMusicContract.CONTENT_AUTHORITY and
            // throws OperationApplicationException if one of them cannot be applied.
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
     * Maps a feed item to a Video insert with id, title, artist, genre, length and thumb. The
     * boolean "favorite" becomes isFavorite 1 or 0; for example, false gives 0. Every key is
     * required, and a missing one throws JSONException.
     */
    private ContentProviderOperation parseVideoRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(LatinoMusicContract.Video.CONTENT_URI);

        builder.withValue("id", jsonObject.getInt("id"));
        builder.withValue("title", jsonObject.getString("title"));
        builder.withValue("artist", jsonObject.getString("artist"));
        builder.withValue("genre", jsonObject.getString("genre"));
        builder.withValue("length", jsonObject.getString("length"));
        builder.withValue("thumb", jsonObject.getString("thumb"));
        builder.withValue("isFavorite", jsonObject.getBoolean("favorite") ? 1 : 0);

        return builder.build();

    }

}
