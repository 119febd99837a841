/*
 * Downloads the package list over GET and replaces the Packages table with it. Every array entry
 * is turned into an insert first. Only after all entries have been parsed does the code delete the
 * existing rows and apply the inserts as one batch, so malformed JSON leaves the stored packages
 * untouched. JSON errors are delivered as ParseError and provider errors as VolleyError, both
 * through the error listener.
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

public class PackagesRequest extends JsonRequest<Boolean> {
    private Context context;
    /**
     * Package inserts waiting for the batch, in response order.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public PackagesRequest(Context context, String url, Response.Listener<Boolean>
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
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONArray jsonArray = new JSONArray(jsonString);

            for (int c = 0; c < jsonArray.length(); c++) {
                operations.add(parsePackageRecord(jsonArray.getJSONObject(c)));
            }

            ContentResolver resolver = context.getContentResolver();

            // A delete with a null selection empties the table. It runs directly, ahead of and
            // apart from the batch, so the inserts land in an empty table.
            resolver.delete(LatinoMusicContract.Packages.CONTENT_URI, null, null);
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
     * Maps one package object to a Packages insert. The JSON key "android_purchase" is stored in
     * the column "android_id", and the price is kept as a string. Missing keys throw
     * JSONException.
     */
    private ContentProviderOperation parsePackageRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(LatinoMusicContract.Packages.CONTENT_URI);
        builder.withValue("id", jsonObject.getInt("id"));
        builder.withValue("name", jsonObject.getString("name"));
        builder.withValue("price", jsonObject.getString("price"));
        builder.withValue("android_id", jsonObject.getString("android_purchase"));
        return builder.build();
    }
}
