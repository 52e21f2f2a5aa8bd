/*
 * Stand-in for the swipe button library (com.ebanx.swipebtn): SwipeButton's state listener.
 */
package c.b.a;

public interface b_2 {
    void onStateChange(boolean active);
}
