package app.ui2;

import android.view.View;

/**
 * Holds the given view and adds nothing to ActionHolder.
 */
public final class ZoomViewHolder extends listing.ActionHolder {
    public ZoomViewHolder(View view) {
        super(view);
    }
}
