/*
 * Stand-in for the runtime-permission request library that Start_Activity calls: it checks and
 * asks through Android's own permission system, from a headless fragment that receives the answer.
 */
package c.g.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class a_2 {
    /** The request's builder: a holds the permissions, b the listener. */
    public static class b_2 {
        public final Context context;
        public ArrayList<String> a = new ArrayList<>();
        public c.g.a.b_2 b;

        public b_2(Context context) {
            this.context = context;
        }
    }

    public final b_2 builder;

    public a_2(b_2 builder, Object unused) {
        this.builder = builder;
    }

    public ArrayList<String> denied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : builder.a) {
            if (ContextCompat.checkSelfPermission(builder.context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Asks for the permissions that are not granted yet; the listener hears the outcome. */
    public void a() {
        ArrayList<String> denied = denied();
        if (denied.isEmpty()) {
            builder.b.a();
        } else if (builder.context instanceof FragmentActivity) {
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            ((FragmentActivity) builder.context).getSupportFragmentManager().beginTransaction()
                    .add(fragment, "permission_request").commitNow();
            fragment.requestPermissions(denied.toArray(new String[0]), 1);
        } else {
            builder.b.a(denied);
        }
    }

    public static class RequestFragment extends Fragment {
        public a_2 request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request == null) return;
            ArrayList<String> denied = request.denied();
            if (denied.isEmpty()) {
                request.builder.b.a();
            } else {
                request.builder.b.a(denied);
            }
        }
    }
}
