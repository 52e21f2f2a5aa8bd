package app.promo;

import a.b.i.h.a1;
import a.b.i.h.b1;
import a.b.i.h.c1;
import a.b.i.h.t0;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Both helpers are created on first use and then kept for later calls.
 */
public class SnapCenterHelper extends t0 {

    public c1 verticalHelper;
    public c1 horizontalHelper;

    /**
     * Returns the distance for each axis as {x, y}. An axis rejected by a() or b() gets 0.
     */
    @Override
    public int[] a(RecyclerView.n layoutManager, View targetView) {
        int[] out = new int[2];

        if (layoutManager.a()) {
            if (horizontalHelper == null)
                horizontalHelper = new a1(layoutManager);

            out[0] = horizontalHelper.d(targetView) - horizontalHelper.f();
        } else
            out[0] = 0;


        if (layoutManager.b()) {
            if (verticalHelper == null)
                verticalHelper = new b1(layoutManager);

            out[1] = verticalHelper.d(targetView) - verticalHelper.f();
        } else
            out[1] = 0;

        return out;
    }

    /**
     * Returns null when Q() gives NO_POSITION or R() equals j() - 1. Otherwise it keeps the child
     * at Q() if helper.a(child) is positive and at least half of helper.b(child), for example at
     * least 100 of 200. Failing that, it takes the next child.
     */
    public final View findCenterView(RecyclerView.n layoutManager, c1 helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).Q();
            boolean isLastItem = ((LinearLayoutManager) layoutManager)
                    .R() == layoutManager.j() - 1;
            if (firstChild == RecyclerView.NO_POSITION || isLastItem)
                return null;

            View child = layoutManager.d(firstChild);
            if (helper.a(child) >= helper.b(child) / 2 && helper.a(child) > 0) {

                return child;
            } else {
                if (((LinearLayoutManager) layoutManager)
                        .R() == layoutManager.j() - 1) {
                    return null;
                } else {

                    return layoutManager.d(firstChild + 1);
                }
            }
        }
        // Managers that are not LinearLayoutManager use the inherited a().
        return super.a(layoutManager);
    }

    @Override
    public View a(RecyclerView.n layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.a()) {
                if (horizontalHelper == null) {
                    horizontalHelper = new a1(layoutManager);
                }
                return findCenterView(layoutManager, horizontalHelper);
            } else {
                if (verticalHelper == null) {
                    verticalHelper = new b1(layoutManager);
                }
                return findCenterView(layoutManager, verticalHelper);
            }
        } else {
            return super.a(layoutManager);
        }
    }

    /**
     * Attaching the same view again does nothing, and passing null only detaches. The previous
     * view is detached before the check, so field a already holds the new view when the
     * IllegalStateException is thrown.
     */
    public void a(RecyclerView recyclerView) throws IllegalStateException {
        if (a == recyclerView) {
            return; // nothing to do
        }

        if (a != null) {
            a.b(c);
            a.setOnFlingListener(null);
        }

        a = recyclerView;

        if (a != null) {
            if (a.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            a.a(c);
            a.setOnFlingListener(this);
            // A new Scroller with decelerating motion is made on every attach.
            b = new Scroller(a.getContext(), new DecelerateInterpolator());
            a();
        }
    }


}
