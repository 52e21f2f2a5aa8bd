/*
 * Stand-in for the Audience Network SDK (com.facebook.ads), which is not rebuilt here: ads always
 * fill, with no network, and call back on the main thread in the SDK's order.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The native ad's icon: a plain grey square. */
public class AdIconView extends ImageView {
    public AdIconView(Context context) {
        this(context, null);
    }

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }
}
