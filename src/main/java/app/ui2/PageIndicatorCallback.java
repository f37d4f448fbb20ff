/*
 * Keeps a page indicator in step with a ViewPager2 by forwarding each newly selected page position
 * to the owning activity.
 */
package app.ui2;

import androidx.viewpager2.widget.ViewPager2;

import com.dallera.wearstore.ImageViewerActivity;
import com.dallera.wearstore.MainActivity;

/**
 * kind 2 moves the ImageViewerActivity dots, 3 the MainActivity page dots.
 */
public final class PageIndicatorCallback extends ViewPager2.OnPageChangeCallback {
    public final int kind;
    public final Object target;

    public PageIndicatorCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPageSelected(int position) {
        // Every kind other than 2 is treated as MainActivity, so target must match the kind.
        if (kind == 2) {
            ((ImageViewerActivity) target).updateDots(position);
        } else {
            ((MainActivity) target).highlightTab(position);
        }
    }
}
