/*
 * Row holder for an app list item. It finds the icon, name and developer views once, when the row
 * view is created, so binding code can set them without looking them up again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallera.wearstore.R;

import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.RecyclerView;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView nameView;
    public final TextView developerView;

    public AppViewHolder(View view) {
        super(view);
        // Each lookup is null-checked before the cast. A row layout that lacks one of these ids
        // fails here, at creation, rather than later during binding.
        View findViewById = view.findViewById(R.id.iv_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.iconView = (ImageView) findViewById;
        View findViewById2 = view.findViewById(R.id.tv_name);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.nameView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_developer);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.developerView = (TextView) findViewById3;
    }
}
