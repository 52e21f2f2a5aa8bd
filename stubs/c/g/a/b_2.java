/*
 * Stand-in for the runtime-permission request library that Start_Activity calls: the outcome
 * listener.
 */
package c.g.a;

import java.util.ArrayList;

public interface b_2 {
    /** Every permission asked for is granted. */
    void a();

    /** These permissions were denied. */
    void a(ArrayList<String> deniedPermission);
}
