/*
 * Sends a DELETE for a favorite and applies the server's reply locally. The reply object's id
 * selects the Favorites row to remove, and its content_type and nested object id select the Audio
 * or Video row whose isFavorite flag is cleared. The writes go straight to the content resolver,
 * without a batch, so each takes effect on its own. A reply that is not an object, or that lacks a
 * required key, is delivered as ParseError.
 */
package com.lannetec.android.net.request;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lannetec.android.net.HTTPUtils;
import com.lannetec.android.provider.LatinoMusicContract;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveFromFavoritesRequest extends JsonRequest<Boolean> {
    private Context context;

    public RemoveFromFavoritesRequest(Context context, String url, Response.Listener<Boolean>
            listener, Response.ErrorListener errorListener) {
        super(Method.DELETE, url, null, listener, errorListener);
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

            JSONObject jsonObject = new JSONObject(jsonString);

            int favorite_id = jsonObject.getInt("id");

            // This delete runs before content_type and object are read, so a reply missing those
            // keys still removes the favorite row and then fails with a ParseError. favorite_id
            // comes from getInt, so the selection is a plain numeric comparison such as "id = 7".
            context.getContentResolver().delete(
                    LatinoMusicContract.Favorites.CONTENT_URI,
                    "id = " + favorite_id, null
            );

            String contentType = jsonObject.getString("content_type");

            JSONObject contentObj = jsonObject.getJSONObject("object");
            int content_id = contentObj.getInt("id");

            ContentValues values = new ContentValues();

            // Only exactly "Song" updates Audio; any other type goes to Video. Example:
            // {"id":7,"content_type":"Song","object":{"id":42}} deletes favorite 7 and sets
            // isFavorite 0 on audio row 42.
            if (contentType.equals("Song")) {
                String selection = "id = " + content_id;
                values.put("isFavorite", 0);

                context.getContentResolver().update(
                        LatinoMusicContract.Audio.CONTENT_URI,
                        values,
                        selection,
                        null);
            } else {
                String selection = "id = " + content_id;
                values.put("isFavorite", 0);

                context.getContentResolver().update(
                        LatinoMusicContract.Video.CONTENT_URI,
                        values,
                        selection,
                        null
                );
            }

            result = Response.success(true,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

}
