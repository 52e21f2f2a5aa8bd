/*
 * Shows an animated splash screen, requests an ads configuration in the background, and after
 * three seconds moves to one of two screens depending on connectivity. The request posts this
 * package's name and keeps the reply in the static adsConfig only if it parses as a JSON object.
 * Two delayed runnables run on the main thread: at 600 ms a rotating progress image appears, and
 * at 3000 ms the next activity starts and this one finishes.
 */
package com.calvora.photomotion;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splashactivity extends AppCompatActivity {
    /**
     * Stays null until a reply parses; a failed request or bad JSON leaves any earlier value in
     * place.
     */
    public static String adsConfig;

    /** Runs the delayed move to the next screen; onDestroy drops it while still pending. */
    public Handler handler = new Handler();

    public void loadAdsConfig(Context context){
        String url = context.getResources().getString(R.string.url_ads);

        // The request is queued on the application's shared queue. The error listener does
        // nothing, so the splash goes on whether or not a reply arrives.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resposta) {

                    try{
                        // Parsed only as a check: if the text is not a JSON object, the exception
                        // skips the assignment.
                        JSONObject root = new JSONObject(resposta);
                        adsConfig = resposta;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Error", e.getMessage());
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){

            /**
             * Sends the package name as a POST parameter
             */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", getPackageName());
                return params;
            }
        };

        ApplicationClass.getInstance().addToRequestQueue(stringRequest);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        loadAdsConfig(this);

        final ImageView progress = findViewById(R.id.progress);

        ImageView img = findViewById(R.id.img);
        progress.setVisibility(View.GONE);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_out);

        myAnim.setFillAfter(false);
        img.startAnimation(myAnim);

        // Posted on a fresh Handler rather than the field, so the removeCallbacksAndMessages call
        // in onDestroy does not cancel it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                progress.setVisibility(View.VISIBLE);
                Animation myAnim = AnimationUtils.loadAnimation(Splashactivity.this, R.anim.rotate);

                myAnim.setFillAfter(false);
                progress.startAnimation(myAnim);

            }
        }, 600);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // A connected device goes to Start_Activity, otherwise to JavaActivity; either way
                // the splash finishes, so Back does not return to it.
                if(isNetworkAvailable(Splashactivity.this)) {
                    startActivity(new Intent(Splashactivity.this, Start_Activity.class));
                    finish();

                }

                else {
                    startActivity(new Intent(Splashactivity.this, JavaActivity.class));
                    finish();

                }

            }
        }, 3 * 1000);

    }

    @Override
    public void onDestroy() {
        // Drops the pending three-second runnable, so leaving early does not start the next
        // screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static boolean isNetworkAvailable(Splashactivity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
