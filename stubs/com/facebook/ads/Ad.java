/*
 * Stand-in for the Audience Network SDK (com.facebook.ads), which is not rebuilt here: ads always
 * fill, with no network, and call back on the main thread in the SDK's order.
 */
package com.facebook.ads;

public interface Ad {
}
