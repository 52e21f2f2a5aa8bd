/*
 * Stand-in for the swipe button library (com.ebanx.swipebtn): SwipeButton's state listener.
 */
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
