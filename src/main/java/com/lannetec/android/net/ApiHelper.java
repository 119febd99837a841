package com.lannetec.android.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lannetec.android.R;
import com.lannetec.android.model.Filter;
import com.lannetec.android.net.request.AddToFavoritesRequest;
import com.lannetec.android.net.request.AudioRequest;
import com.lannetec.android.net.request.BPMRangeRequest;
import com.lannetec.android.net.request.ChartRequest;
import com.lannetec.android.net.request.FavoritesRequest;
import com.lannetec.android.net.request.GenresRequest;
import com.lannetec.android.net.request.LoginRequest;
import com.lannetec.android.net.request.PackagesRequest;
import com.lannetec.android.net.request.RemoveFromFavoritesRequest;
import com.lannetec.android.net.request.SubscriptionRequest;
import com.lannetec.android.net.request.VideoMainFeedRequest;
import com.lannetec.android.net.request.VideoSearchRequest;
import com.lannetec.android.util.Prefs;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds every server request (see the server contract) and adds it to one Volley queue. Each
 * call ends in its listener or its error listener.
 */
public class ApiHelper {

    private static ApiHelper instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private ApiHelper(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized ApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The base address is read on each call: the preference key_api_url when it is set, else the
     * api_url resource.
     */
    private String getUrl(String path) {
        String baseUrl = Prefs.getStringProperty(context, R.string.key_api_url);
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = context.getString(R.string.api_url);
        }
        return baseUrl + path;
    }

    /** The app's one request queue, which the video lists' image loaders share. */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private void add(Request<?> request) {
        requestQueue.add(request);
    }

    public void login(String email, String password, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            add(new LoginRequest(context, getUrl("login"), body.toString(), listener, errorListener));
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    public void getPackages(Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        add(new PackagesRequest(context, getUrl("packages"), listener, errorListener));
    }

    public void addSubscription(int packageId, String receiptId, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject body = new JSONObject();
            body.put("package_id", packageId);
            body.put("receipt_id", receiptId);
            add(new SubscriptionRequest(context, getUrl("subscriptions"), body.toString(), listener,
                    errorListener));
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    public void getSpecificChart(String type, String chart, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        add(new ChartRequest(context, getUrl("charts/" + type + "/" + chart), listener, errorListener));
    }

    public void addToFavorites(String contentType, int id, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject body = new JSONObject();
            body.put("content_type", contentType);
            body.put("content_id", id);
            add(new AddToFavoritesRequest(context, getUrl("favorites"), body.toString(), listener,
                    errorListener));
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    public void getFavorites(Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        add(new FavoritesRequest(context, getUrl("favorites"), listener, errorListener));
    }

    public void removeFromFavorites(int favoriteId, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        add(new RemoveFromFavoritesRequest(context, getUrl("favorites/" + favoriteId), listener,
                errorListener));
    }

    public void getGenresList(String contentType, Response.Listener<List<String>> listener,
            Response.ErrorListener errorListener) {
        add(new GenresRequest(context, getUrl("genres?content_type=" + Uri.encode(contentType)),
                listener, errorListener));
    }

    /**
     * The listener gets a Bundle with the ints "min" and "max".
     */
    public void getBPMRange(String contentType, Response.Listener<Bundle> listener,
            Response.ErrorListener errorListener) {
        add(new BPMRangeRequest(context, getUrl("bpm_range?content_type=" + Uri.encode(contentType)),
                listener, errorListener));
    }

    /**
     * Stores the page's songs in the audio table; the listener gets their ids.
     */
    public void getMainFeedAudio(int page, Response.Listener<List<Integer>> listener,
            Response.ErrorListener errorListener) {
        add(new AudioRequest(context, Request.Method.GET, getUrl("songs?page=" + page), null,
                listener, errorListener));
    }

    /**
     * Stores the page's matching songs in the audio table; the listener gets their ids.
     */
    public void searchAudio(Filter filter, int page, Response.Listener<List<Integer>> listener,
            Response.ErrorListener errorListener) {
        try {
            add(new AudioRequest(context, Request.Method.POST, getUrl("songs/search?page=" + page),
                    filterBody(filter), listener, errorListener));
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    public void getMainFeedVideo(int page, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        add(new VideoMainFeedRequest(context, getUrl("videos?page=" + page), listener, errorListener));
    }

    public void searchVideo(Filter filter, int page, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        try {
            add(new VideoSearchRequest(context, getUrl("videos/search?page=" + page),
                    filterBody(filter), listener, errorListener));
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * The search body. A null text field is left out, which the server reads as "match all".
     */
    private static String filterBody(Filter filter) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("artist", filter.artist);
        body.put("title", filter.title);
        body.put("genre", filter.genre);
        body.put("min_bpm", filter.minBPM);
        body.put("max_bpm", filter.maxBPM);
        return body.toString();
    }
}
