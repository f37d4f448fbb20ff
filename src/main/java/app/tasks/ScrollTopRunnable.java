/*
 * Returns the donate screen to its start: run() scrolls its scroll view to the top and then gives
 * the header focus.
 */
package app.tasks;

import android.view.View;

import com.dallera.wearstore.DonateActivity;

/**
 * Scrolls the donate screen to the top and focuses its header.
 */
public final class ScrollTopRunnable implements Runnable {
    public final DonateActivity activity;
    public final View header;
    public final int kind;

    public ScrollTopRunnable(DonateActivity activity, View header, int kind) {
        this.activity = activity;
        this.header = header;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.scrollView.scrollTo(0, 0);
        // Focus is requested after the scroll, so the header is already at the top when it takes
        // focus.
        header.requestFocus();
    }
}
