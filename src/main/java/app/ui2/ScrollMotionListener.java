/*
 * Forwards generic motion events for one nested scroll view to ViewUtils.handleVerticalScroll and
 * returns its result as the handled flag. Modes 0, 1 and any value above 2 behave the same and
 * require both the event and the scroll view to be non-null. Mode 2 tolerates a missing scroll
 * view and does not check the event.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.MainActivity;
import com.dallera.wearstore.ViewUtils;

public final class ScrollMotionListener implements View.OnGenericMotionListener {
    public final int mode;
    public final NestedScrollView scrollView;

    public ScrollMotionListener(NestedScrollView nestedScrollView, int i) {
        this.mode = i;
        this.scrollView = nestedScrollView;
    }

    @Override // android.view.View.OnGenericMotionListener
    public final boolean onGenericMotion(View view, MotionEvent motionEvent) {
        boolean handled;
        NestedScrollView nestedScrollView = this.scrollView;
        switch (this.mode) {
            case 0:
                // checkNotNull throws a NullPointerException on null, so in these modes a listener
                // built with a null scroll view fails on its first event.
                kotlin.jvm.internal.Intrinsics.checkNotNull(motionEvent);
                kotlin.jvm.internal.Intrinsics.checkNotNull(nestedScrollView);
                return ViewUtils.handleVerticalScroll(motionEvent, nestedScrollView);
            case 1:
                kotlin.jvm.internal.Intrinsics.checkNotNull(motionEvent);
                kotlin.jvm.internal.Intrinsics.checkNotNull(nestedScrollView);
                return ViewUtils.handleVerticalScroll(motionEvent, nestedScrollView);
            case 2:
                // With no scroll view, mode 2 returns false, so the event is reported as not
                // consumed and can go on to other handlers.
                handled = nestedScrollView != null ? ViewUtils.handleVerticalScroll(motionEvent, nestedScrollView) : false;
                break;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNull(motionEvent);
                kotlin.jvm.internal.Intrinsics.checkNotNull(nestedScrollView);
                return ViewUtils.handleVerticalScroll(motionEvent, nestedScrollView);
        }
        return handled;
    }
}
