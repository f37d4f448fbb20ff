package app.ui2;

import android.view.View;

import recycler.BaseViewHolder;

/**
 * Holder that binds nothing; it only wraps the given item view.
 */
public final class EmptyViewHolder extends BaseViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
