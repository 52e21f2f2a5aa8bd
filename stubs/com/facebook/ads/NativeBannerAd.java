/*
 * Stand-in for the Audience Network SDK (com.facebook.ads), which is not rebuilt here: ads always
 * fill, with no network, and call back on the main thread in the SDK's order.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.List;

/** A native banner ad whose assets are plain text. */
public class NativeBannerAd implements Ad {
    private NativeAdListener listener;
    private List<View> registered;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NativeBannerAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(NativeBannerAd.this);
            }
        });
    }

    public void downloadMedia() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onMediaDownloaded(NativeBannerAd.this);
            }
        });
    }

    public void unregisterView() {
        if (registered == null) return;
        for (View view : registered) view.setOnClickListener(null);
        registered = null;
    }

    /**
     * The call to action, advertiser name and body text are fixed strings here; the SDK returns
     * the loaded ad's own text.
     */
    public String getAdCallToAction() {
        return "Install";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdvertiserName() {
        return "Sponsored";
    }

    public String getAdBodyText() {
        return "Ad";
    }

    public void registerViewForInteraction(View adView, AdIconView icon, List<View> clickableViews) {
        unregisterView();
        registered = clickableViews;
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAdClicked(NativeBannerAd.this);
                }
            });
        }
        // The impression is logged at once here; the SDK logs it when the ad shows on screen.
        if (listener != null) listener.onLoggingImpression(this);
    }
}
