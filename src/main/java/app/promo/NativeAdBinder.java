package app.promo;

import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

/**
 * Listener for the single native ad retry started by AdManager.loadNativeAd. It renders the
 * manager's current nativeBannerAd, not the ad passed to the callback.
 */
public class NativeAdBinder implements NativeAdListener {
    public final AdManager adManager;
    public final CardView container;
    public final NativeAdLayout layout;

    public NativeAdBinder(AdManager adManager, CardView container, NativeAdLayout layout) {
        this.adManager = adManager;
        this.container = container;
        this.layout = layout;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        // Native ad finished downloading all assets
        Log.e(adManager.logTag, "Native ad finished downloading all assets.");
        container.setVisibility(View.VISIBLE);
        adManager.renderNativeAd(adManager.nativeBannerAd, layout);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Native ad is loaded and ready to be displayed
        Log.e(adManager.logTag, "Native ad is loaded and ready to be displayed!");
        // Ignore an ad that is no longer the current one
        if (adManager.nativeBannerAd == null || adManager.nativeBannerAd != ad) {
            return;
        }
        // Download and display native ad creatives
        adManager.nativeBannerAd.downloadMedia();
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Native ad clicked
        Log.e(adManager.logTag, "Native ad clicked!");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Native ad impression
        Log.e(adManager.logTag, "Native ad impression logged!");
    }

    /**
     * Left empty, so a failed retry stops here and the container stays in its earlier state.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }
}
