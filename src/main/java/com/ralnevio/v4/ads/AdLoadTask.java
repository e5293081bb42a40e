/*
 * Builds the ad url from the request and the ad's place id, fetches it, and reads the JSON body
 * into an AdResponse. Whatever thread runs it gets the listener calls, so LoadCallback moves them
 * to the main thread.
 */
package com.ralnevio.v4.ads;

import android.content.Context;

import com.ralnevio.ads.AdRequest;
import com.ralnevio.exception.PBException;
import com.ralnevio.listener.AdLoadListener;
import com.ralnevio.response.AdResponse;
import com.ralnevio.response.ResponseData;
import com.ralnevio.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// asks the ad service for an ad, off the main thread, and tells the listener what came of it
public class AdLoadTask implements Runnable {
    private final Context context;
    private final AdRequest request;
    private final AdBase ad;
    private final AdLoadListener listener;

    public AdLoadTask(Context context, AdRequest request, AdBase ad, AdLoadListener listener) {
        this.context = context;
        this.request = request;
        this.ad = ad;
        this.listener = listener;
    }

    @Override
    public void run() {
        String url = SdkUtils.SERVICE_URL + "ad?" + this.request.toQuery() + "&placeid=" + this.ad.getPlaceId();
        try {
            HttpURLConnection connection = SdkUtils.connect(this.context, url);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status but 200 fails with code 2001 and no body is read.
                this.listener.onAdFailed(new PBException(2001, "The ad service answered " + status));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                SdkUtils.copy(in, body);
            }
            // The body is decoded as UTF-8; a missing adinfo or content key, like malformed JSON,
            // ends in the 2002 failure.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            ResponseData data = new ResponseData(json.getString("adinfo"), json.getString("content"));
            this.listener.onAdLoaded(new AdResponse(status, data));
        } catch (JSONException e) {
            this.listener.onAdFailed(new PBException(2002, "The ad service's answer is unreadable: " + e.getMessage()));
        } catch (IOException e) {
            // Connection, timeout and read errors all give code 2000.
            this.listener.onAdFailed(new PBException(2000, "The ad service can't be reached: " + e.getMessage()));
        }
    }
}
