/*
 * Loads and shows ads from the com.facebook.ads SDK through one shared AdManager: interstitials
 * shown as soon as they load, interstitials gated by a call counter kept in
 * ApplicationClass.preferences, a native banner rendered into a caller's layout, and a standard
 * banner. getInstance rebinds the context on every call, and every ad, dialog and inflater is
 * built from whichever context was bound last. Both interstitial paths show a non-cancelable
 * progress dialog for one second before calling show(), and both keep that dialog in the shared
 * loadingDialog field. The native path runs request, onAdLoaded, downloadMedia, onMediaDownloaded
 * and then renderNativeAd.
 */
package app.promo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.calvora.photomotion.ApplicationClass;
import com.calvora.photomotion.R;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    /**
     * Created lazily by getInstance and kept in a static field, so it holds on to the last context
     * passed in.
     */
    public static AdManager instance;

    public InterstitialAd interstitialAd, spareInterstitialAd;
    /**
     * Used only by countAndShowInterstitial and kept between calls, so an ad loaded during one
     * call is shown on a later one.
     */
    public InterstitialAd counterInterstitialAd;

    /**
     * The delayed runnables dismiss whatever dialog this field holds when they run, not
     * necessarily the one they were scheduled with.
     */
    public ProgressDialog loadingDialog;
    public NativeBannerAd nativeBannerAd;

    public String interstitialPlacementId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    public String bannerPlacementId = "YOUR_BANNER_PLACEMENT_ID";
    public String nativePlacementId = "YOUR_NATIVE_PLACEMENT_ID";

    public Context context;
    public String logTag = "Ad_manager";
    /**
     * Gate for countAndShowInterstitial: set false when a counter ad is requested and again when
     * it loads, and back to true only on dismissal or error.
     */
    public boolean interstitialReady = true;

    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call only. Later calls return it with their context, so
     * dialogs are built on the caller's window.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) instance = new AdManager(context);
        instance.context = context;
        return instance;
    }

    public void loadInterstitial() {
        // Replaces any earlier interstitialAd; this ad is shown from its own onAdLoaded callback,
        // with no separate show call.
        interstitialAd = new InterstitialAd(context, interstitialPlacementId);
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e("aaa", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("aaa", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("aaa", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded: show a short wait dialog, then the ad

                try {
                    // The dialog uses the context bound when loading finishes, which getInstance
                    // may have changed since the request. If building or showing it throws, the
                    // exception is swallowed and the delayed show is never scheduled, so this ad
                    // is not displayed.
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage("Please wait ad is loading");
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();


                    // Handler() runs on the looper of the thread delivering this callback; after
                    // 1000 ms the dialog is dismissed and the ad shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();

                            }
                                ((InterstitialAd) ad).show();
                        }
                    }, 1000);


                } catch (Exception e) {
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("aaa", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("aaa", "Interstitial ad impression logged!");
            }
        });

    }

    // Shows the preloaded interstitial once the stored counter reaches 5, otherwise advances the counter
    public void countAndShowInterstitial() {
        // A missing key reads as 0. From 0, calls one to five store 1 to 5, and the sixth call
        // finds 5 and tries to show.
        int adCount = ApplicationClass.preferences.getInt("adcount", 0);

        // While the gate is closed, later calls skip this block, so the existing
        // counterInterstitialAd, loading or loaded, is kept until it is dismissed or fails.
        if (interstitialReady) {
            interstitialReady = false;
            counterInterstitialAd = new InterstitialAd(context, interstitialPlacementId);
            counterInterstitialAd.loadAd();
            counterInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interstitialReady = true;
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    interstitialReady = true;
                    Log.e(logTag, "error inter" + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Keeps the gate closed so later calls reuse this loaded ad instead of
                    // requesting another.
                    interstitialReady = false;
                    Log.e(logTag, "loadad");
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        }

        if (adCount == 5) {
            if (counterInterstitialAd != null && counterInterstitialAd.isAdLoaded()) {
                // Reset before showing, so the next show needs five more calls to reach 5 and a
                // sixth to show.
                ApplicationClass.preferences.edit().putInt("adcount", 0).apply();

                try {
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage("Please wait ad is loading");
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();

                            }
                            counterInterstitialAd.show();
                        }
                    }, 1000);


                } catch (Exception e) {
                }


            } else {
                // Not loaded yet: storing 2 rather than 0 means the next three calls store 3, 4
                // and 5, and the fourth retries.
                ApplicationClass.preferences.edit().putInt("adcount", 2).apply();
            }
        } else {
            adCount++;
            Log.e(logTag, "CounterFullScreenAd: " + "      " + adCount);
            ApplicationClass.preferences.edit().putInt("adcount", adCount).apply();
        }
    }

    /**
     * The container is only made visible once media has downloaded; until then it keeps whatever
     * visibility the caller gave it.
     */
    public void loadNativeAd(NativeAdLayout layout, CardView container) {
        nativeBannerAd = new NativeBannerAd(context, nativePlacementId);
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
                // Renders the nativeBannerAd field, not the callback's ad argument.
                container.setVisibility(View.VISIBLE);
                renderNativeAd(nativeBannerAd, layout);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load: retry once with a fresh ad

                nativeBannerAd = new NativeBannerAd(context, nativePlacementId);
                // The retry's listener is NativeAdBinder, whose onError does nothing, so a failure
                // is retried once and then left alone; because the field was just replaced,
                // onAdLoaded accepts only this new ad.
                nativeBannerAd.setAdListener(new NativeAdBinder(AdManager.this, container, layout));
                nativeBannerAd.loadAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.e(logTag, "Native ad is loaded and ready to be displayed!");
                // Ignore an ad that is no longer the current one
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    // A late callback from an ad that has since been replaced ends here without
                    // downloading media.
                    return;
                }
                // Download and display native ad creatives
                nativeBannerAd.downloadMedia();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.e(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.e(logTag, "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeBannerAd.loadAd();
    }

    public void loadBannerAd(LinearLayout layout) {

        Log.e("reload", "onAdFailedToLoad: ");
        AdView mAdView = new AdView(context, bannerPlacementId, AdSize.BANNER_HEIGHT_50);
        // Clearing first keeps one banner in layout across repeated calls.
        layout.removeAllViews();
        // Add the ad view to the layout
        layout.addView(mAdView);
        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                Log.e("aa", "onAdLoaded: aaaa");
            }

            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.e("aa", "onAdLoaded: bbb");

            }

            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.e("aa", "onAdLoaded: cc");

            }

            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("aa", "onError: " + adError.getErrorMessage());
            }
        });

        // Request an ad
        mAdView.loadAd();
    }

    /**
     * Appends a newly inflated R.layout.nativ_ad_bottem view to layout without clearing layout, so
     * each call adds another child.
     */
    public final void renderNativeAd(NativeBannerAd nativeBannerAd, NativeAdLayout layout) {
        // Unregister last ad
        nativeBannerAd.unregisterView();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Add the Ad view into the ad container.
        View adView = inflater.inflate(R.layout.nativ_ad_bottem, layout, false);
        // Inflated with attachToRoot false, so it takes layout's layout params but is added
        // explicitly here.
        layout.addView(adView);

        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Emptying the container before adding at index 0 leaves one options view after a
        // re-render.
        AdOptionsView nativeAdOptionsView = new AdOptionsView(context, nativeBannerAd, layout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(nativeAdOptionsView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);

        TextView socialContext = adView.findViewById(R.id.native_ad_social_context);

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_icon_view);

        TextView download = adView.findViewById(R.id.b_name);

        download.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action.
        download.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        // The title view shows the advertiser name and the social-context view shows the body
        // text.
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());


        socialContext.setText(nativeBannerAd.getAdBodyText());


        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only these four views are registered to respond to taps on the ad.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(download);
        clickableViews.add(nativeAdIcon);
        clickableViews.add(socialContext);

        // Register the ad view to NativeAd
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }
}
