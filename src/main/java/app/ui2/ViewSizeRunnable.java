/*
 * Deferred view task chosen by mode. Mode 0 turns the view into a square sized from the screen
 * width, and any other mode asks for the soft keyboard on the view.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public final class ViewSizeRunnable implements Runnable {
    public final int mode;
    public final View target;

    public ViewSizeRunnable(View view, int i) {
        this.mode = i;
        this.target = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                View target = this.target;
                // Each side is 65% of the display width in pixels, truncated, so a 450-pixel-wide
                // screen gives 292. The view must already have layout params, or the next step
                // throws.
                int i = (int) (target.getContext().getResources().getDisplayMetrics().widthPixels * 0.65d);
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.width = i;
                layoutParams.height = i;
                target.setLayoutParams(layoutParams);
                target.requestLayout();
                return;
            default:
                View view = this.target;
                // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
                // decline the request.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
