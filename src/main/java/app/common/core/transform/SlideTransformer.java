package app.common.core.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/** The tutorial pager's transition: the leaving page fades out while the next one slides in over it. */
public class SlideTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else {
            page.setAlpha(1 - Math.abs(position));
            page.setTranslationX(position < 0 ? -position * page.getWidth() : 0);
        }
    }
}
