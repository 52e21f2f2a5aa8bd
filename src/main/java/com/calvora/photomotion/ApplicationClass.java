package com.calvora.photomotion;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: one Volley queue for the promo requests, the shared preferences that
 * AdManager counts in, and the share chooser of the start screen's menu.
 */
public class ApplicationClass extends Application {
    public static ApplicationClass instance;
    public static SharedPreferences preferences;
    public RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static synchronized ApplicationClass getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Shares the image at the given content URI through the system chooser. A null URI (a failed
     * MediaStore insert) opens the chooser without a stream.
     */
    public static void shareImage(Context context, String uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        if (uri != null) share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        context.startActivity(Intent.createChooser(share, "Share"));
    }
}
