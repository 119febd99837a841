/*
 * Replaces the locally stored favorites with the server's list, fetched over GET. It first clears
 * the Favorites table and sets isFavorite to 0 on every Audio and Video row. It then queues, for
 * each array entry, one Favorites insert plus an insert of the liked item into Video or Audio with
 * isFavorite 1, and applies the queue as a single batch. The clearing writes run directly on the
 * resolver rather than inside that batch. JSON problems become ParseError and provider failures
 * VolleyError, both delivered to the error listener.
 */
package com.lannetec.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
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

public class FavoritesRequest extends JsonRequest<Boolean> {
    private Context context;
    /**
     * Holds the Favorites and content inserts in the order they are applied; each response entry
     * adds exactly two.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public FavoritesRequest(Context context, String url, Response.Listener<Boolean>
            listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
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
            ContentResolver resolver = context.getContentResolver();

            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // A body that is not a JSON array throws here, before any stored row is changed.
            JSONArray jsonArray = new JSONArray(jsonString);

            // A null selection deletes every favorite row, so the table ends up holding only what
            // this response lists.
            resolver.delete(LatinoMusicContract.Favorites.CONTENT_URI,null,null);

            // A null selection resets the flag on every audio row; rows named in the response get
            // it back through their inserts with isFavorite 1.
            ContentValues aValues = new ContentValues();
            aValues.put("isFavorite", 0);
            resolver.update(LatinoMusicContract.Audio.CONTENT_URI, aValues, null, null);

            ContentValues vValues = new ContentValues();
            vValues.put("isFavorite", 0);
            resolver.update(LatinoMusicContract.Video.CONTENT_URI, vValues, null, null);

            for (int c = 0; c < jsonArray.length(); c++) {
                JSONObject jsonObject = jsonArray.getJSONObject(c);

                String contentType = jsonObject.getString("content_type");
                JSONObject contentObj = jsonObject.getJSONObject("object");

                // The favorite row is queued before its content row. Example: three entries give
                // six operations, in the order favorite, content, favorite, content, favorite,
                // content.
                operations.add(parseFavoriteRecord(jsonObject));
                // The comparison is case-sensitive: only exactly "Video" selects the Video table,
                // and any other value, such as "Song" or "video", is treated as audio.
                if (contentType.equals("Video")) {
                    operations.add(parseVideoRecord(contentObj));
                } else {
                    operations.add(parseAudioRecord(contentObj));
                }
            }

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
     * The flag is fixed at 1 because every item in this response is a favorite. All listed fields
     * are required and throw JSONException when missing.
     */
    private ContentProviderOperation parseAudioRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(LatinoMusicContract.Audio.CONTENT_URI);
        builder.withValue("id", jsonObject.getInt("id"));
        builder.withValue("title", jsonObject.getString("title"));
        builder.withValue("artist", jsonObject.getString("artist"));
        builder.withValue("genre", jsonObject.getString("genre"));
        builder.withValue("bpm", jsonObject.getInt("bpm"));
        builder.withValue("length", jsonObject.getString("length"));
        builder.withValue("isFavorite", 1);

        return builder.build();
    }

    /**
     * Writes the video columns, including "thumb" and no "bpm", with isFavorite set to 1; missing
     * fields throw JSONException.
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
        builder.withValue("isFavorite", 1);

        return builder.build();

    }

    /**
     * Links a favorite to its item: "id" is the favorite's own id and content_id is the nested
     * object's id. The type is lower-cased before it is stored, so "Video" is stored as "video";
     * toLowerCase uses the default locale.
     */
    static ContentProviderOperation parseFavoriteRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(LatinoMusicContract.Favorites.CONTENT_URI);
        JSONObject contentObject = jsonObject.getJSONObject("object");
        int content_id = contentObject.getInt("id");

        builder.withValue("id", jsonObject.getInt("id"));
        builder.withValue(
                "content_type",
                jsonObject.getString("content_type").toLowerCase()
        );
        builder.withValue(
                "content_id",
                content_id
        );
        return builder.build();
    }
}
