package app.ui2;

import android.view.View;

/**
 * Holds the given view and adds nothing to RecyclerView.ViewHolder.
 */
public final class ZoomViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ZoomViewHolder(View view) {
        super(view);
    }
}
