/*
 * Snap behavior for a RecyclerView that settles on the item nearest the list's leading edge and
 * aligns that item's decorated start with the padded start, rather than centering it. For a
 * LinearLayoutManager, findSnapView picks an orientation helper and delegates to findCenterView,
 * which may return null to skip snapping. calculateDistanceToFinalSnap then gives the scroll
 * needed on each axis. Both helpers are created lazily from the first layout manager seen and
 * reused on later calls.
 */
package app.promo;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SnapCenterHelper extends LinearSnapHelper {

    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    /**
     * Returns the distance for each axis as {x, y}. An axis rejected by canScrollHorizontally() or
     * canScrollVertically() gets 0.
     */
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            if (horizontalHelper == null)
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);

            // Distance from the target's decorated start to the padded start: a start of 130 with
            // 16 padding scrolls 114 forward, while a negative value scrolls back.
            out[0] = horizontalHelper.getDecoratedStart(targetView) - horizontalHelper.getStartAfterPadding();
        } else
            out[0] = 0;


        if (layoutManager.canScrollVertically()) {
            if (verticalHelper == null)
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);

            out[1] = verticalHelper.getDecoratedStart(targetView) - verticalHelper.getStartAfterPadding();
        } else
            out[1] = 0;

        return out;
    }

    /**
     * Returns null when findFirstVisibleItemPosition() gives NO_POSITION or
     * findLastCompletelyVisibleItemPosition() equals getItemCount() - 1. Otherwise it keeps the
     * child at the first visible position if helper.getDecoratedEnd(child) is positive and at least
     * half of helper.getDecoratedMeasurement(child), for example at least 100 of 200. Failing that,
     * it takes the next child.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            boolean isLastItem = ((LinearLayoutManager) layoutManager)
                    .findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
            // No visible item, or the last item already fully visible, returns null so the list
            // stays where it ends.
            if (firstChild == RecyclerView.NO_POSITION || isLastItem)
                return null;

            View child = layoutManager.findViewByPosition(firstChild);
            // Example: a measurement of 200 with a decorated end of 80 fails (80 < 100), meaning
            // most of the item has scrolled past, so the next position is chosen.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {

                return child;
            } else {
                if (((LinearLayoutManager) layoutManager)
                        .findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    return null;
                } else {

                    return layoutManager.findViewByPosition(firstChild + 1);
                }
            }
        }
        // Managers that are not LinearLayoutManager use the inherited findSnapView().
        return super.findSnapView(layoutManager);
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            // Horizontal scrolling takes priority; any other linear manager is treated as
            // vertical.
            if (layoutManager.canScrollHorizontally()) {
                if (horizontalHelper == null) {
                    horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
                }
                return findCenterView(layoutManager, horizontalHelper);
            } else {
                if (verticalHelper == null) {
                    verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
                }
                return findCenterView(layoutManager, verticalHelper);
            }
        } else {
            return super.findSnapView(layoutManager);
        }
    }
}
