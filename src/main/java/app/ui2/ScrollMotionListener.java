package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.MainActivity;

/**
 * Every mode passes the generic motion event to the same handler, so the mode changes only how a
 * null scroll view is treated.
 */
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
        // The constant reads in each case have no effect on the result.
        switch (this.mode) {
            case 0:
                int i = DetailActivity.DEFAULT_INT;
                y2.g_2.b(motionEvent);
                y2.g_2.b(nestedScrollView);
                return g0.a_2.E(motionEvent, nestedScrollView);
            case 1:
                int i2 = InstallMethodActivity.DEFAULT_INT;
                y2.g_2.b(motionEvent);
                y2.g_2.b(nestedScrollView);
                return g0.a_2.E(motionEvent, nestedScrollView);
            case 2:
                int i3 = MainActivity.DEFAULT_INT;
                // Mode 2 accepts a null scroll view and reports the event as unhandled.
                handled = nestedScrollView != null ? g0.a_2.E(motionEvent, nestedScrollView) : false;
                break;
            default:
                y2.g_2.b(motionEvent);
                y2.g_2.b(nestedScrollView);
                return g0.a_2.E(motionEvent, nestedScrollView);
        }
        return handled;
    }
}
