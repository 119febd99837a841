/*
 * Posts a search body and stores each element of the returned array as a Video insert, applying
 * them together in one provider batch. The request body is sent as given, and the headers come
 * from HTTPUtils.addCookies. All elements are parsed before the batch runs, so one bad element
 * means nothing is stored. JSON problems become ParseError and provider failures VolleyError, both
 * delivered to the error listener, while success delivers true.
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

public class VideoSearchRequest extends JsonRequest<Boolean> {

    private Context context;
    /**
     * Video inserts queued in result order for applyBatch.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public VideoSearchRequest(Context context, String url, String requestBody, Response.Listener<Boolean>
            listener, Response.ErrorListener errorListener) {
        // A POST carrying the caller's body string; JsonRequest encodes it and sends it with its
        // default JSON content type.
        super(Method.POST, url, requestBody, listener,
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

            // Results must arrive as a top-level JSON array; an object body throws here and
            // becomes a ParseError.
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int c = 0; c < jsonArray.length(); c++) {
                JSONObject jsonObject = jsonArray.getJSONObject(c);

                operations.add(parseVideoRecord(jsonObject));
            }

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
     * Builds a Video insert from id, title, artist, genre, length and thumb; the insert carries no
     * isFavorite value. Missing keys throw JSONException.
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

        return builder.build();

    }

}
