/*
 * Applies the screen-style scale to a view, then sets padding suited to round or square watch
 * screens.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import com.dallera.wearstore.ViewUtils;

public final class ScreenPaddingRunnable implements Runnable {
    public final View view;
    public final int bottomDp;
    public final boolean compact;

    public ScreenPaddingRunnable(View view, int bottomDp, boolean compact) {
        this.view = view;
        this.bottomDp = bottomDp;
        this.compact = compact;
    }

    public final void run() {
        View view = this.view;

        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        Configuration config = view.getContext().getResources().getConfiguration();

        boolean isCircle = config.isScreenRound();

        float density = metrics.density;
        int widthPx = metrics.widthPixels;

        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        ViewUtils.applyScale(view, ViewUtils.screenStyle(context));

        // Example on a round screen 454 px wide at density 2.0: side padding is (int)(454 × 0.075)
        // = 34 px, top is 52 dp = 104 px unless compact, and a bottomDp of 60 gives 120 px. Square
        // screens get no side padding, 27 dp at the top and 20 dp at the bottom, whatever bottomDp
        // is.
        int innerPadding = isCircle ? (int) (widthPx * 0.075) : 0;
        int topPadding = isCircle ? 52 : 27;

        view.setPadding(
            innerPadding,
            !compact ? ((int) (topPadding * density)) : 0,
            innerPadding,
            (int) ((isCircle ? bottomDp : 20) * density)
        );
    }
}
