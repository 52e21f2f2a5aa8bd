/*
 * Stand-in for the Audience Network SDK (com.facebook.ads), which is not rebuilt here: ads always
 * fill, with no network, and call back on the main thread in the SDK's order.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/** The ad-choices badge: the word "Ad". */
public class AdOptionsView extends TextView {
    public AdOptionsView(Context context, NativeBannerAd ad, NativeAdLayout layout) {
        super(context);
        setText("Ad");
    }
}
