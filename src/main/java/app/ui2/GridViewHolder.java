package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.R;
import com.dallera.wearstore.SquareFrameLayout;

import intrinsics.NullChecks;
import recycler.BaseViewHolder;

public final class GridViewHolder extends BaseViewHolder {
    public final SquareFrameLayout iconBox;
    public final ImageView icon;
    public final TextView label;

    /**
     * Looks up the icon box, icon and label once per holder. The item layout must contain all
     * three ids, and each lookup is null-checked.
     */
    public GridViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.layout_grid_icon_box);
        NullChecks.checkNotNullExpression(findViewById, "findViewById(...)");
        this.iconBox = (SquareFrameLayout) findViewById;
        View findViewById2 = view.findViewById(R.id.iv_grid_icon);
        NullChecks.checkNotNullExpression(findViewById2, "findViewById(...)");
        this.icon = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_grid_name);
        NullChecks.checkNotNullExpression(findViewById3, "findViewById(...)");
        this.label = (TextView) findViewById3;
    }
}
