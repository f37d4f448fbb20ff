/*
 * Holds the icon box, icon image and name label of one grid cell, looked up once so that binding
 * does not repeat findViewById.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.R;
import com.dallera.wearstore.SquareFrameLayout;

import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.RecyclerView;

public final class GridViewHolder extends RecyclerView.ViewHolder {
    public final SquareFrameLayout iconBox;
    public final ImageView icon;
    public final TextView label;

    public GridViewHolder(View view) {
        super(view);
        // The item layout must contain layout_grid_icon_box, iv_grid_icon and tv_grid_name. A
        // missing id makes the null check throw during construction, and a view of another type
        // fails the cast.
        View findViewById = view.findViewById(R.id.layout_grid_icon_box);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.iconBox = (SquareFrameLayout) findViewById;
        View findViewById2 = view.findViewById(R.id.iv_grid_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.icon = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_grid_name);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.label = (TextView) findViewById3;
    }
}
