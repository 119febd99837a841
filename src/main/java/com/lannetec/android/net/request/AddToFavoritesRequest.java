package com.lannetec.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a new favorite and reads it back from the response. It stores the favorite row and sets
 * isFavorite to 1 on its content row. On success the listener receives true.
 */
public class AddToFavoritesRequest extends JsonRequest<Boolean> {
    private Context context;

    public AddToFavoritesRequest(Context context, String url, String requestBody,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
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
            String contentType = jsonObject.getString("content_type");
            int contentId = jsonObject.getJSONObject("object").getInt("id");

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(FavoritesRequest.parseFavoriteRecord(jsonObject));

            // "Song" maps to the audio table, any other type to the video table, as in
            // RemoveFromFavoritesRequest.
            Uri contentUri = contentType.equals("Song")
                    ? LatinoMusicContract.Audio.CONTENT_URI
                    : LatinoMusicContract.Video.CONTENT_URI;
            operations.add(ContentProviderOperation.newUpdate(contentUri)
                    .withValue("isFavorite", 1)
                    .withSelection("id = ?", new String[]{String.valueOf(contentId)})
                    .build());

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
}
