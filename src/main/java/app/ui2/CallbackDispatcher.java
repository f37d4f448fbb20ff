/*
 * Adapts single-argument Kotlin callbacks to three targets, picked by the kind number and the
 * target object passed in. Kind 0 sends a text message to the ADB console's terminal on the UI
 * thread. Kind 1 toggles an image viewer's dots and swiping. Any other kind forwards a zoom flag
 * to an image slide adapter's own zoom listener. Every branch returns Unit.
 */
package app.ui2;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.dallera.wearstore.AdbConsoleActivity;
import com.dallera.wearstore.ImageViewerActivity;

import kotlin.Unit;

public final class CallbackDispatcher implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object msg) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                String msgStr = (String) msg;
                AdbConsoleActivity activity = (AdbConsoleActivity) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(msgStr, "msg");
                // The text is wrapped in an AdbQrTask of kind 0, which appends it to the terminal
                // and scrolls.
                activity.runOnUiThread(new AdbQrTask(activity, msgStr));

                break;
            case 1:
                Boolean activeState = (Boolean) msg;
                ImageViewerActivity imageActivity = (ImageViewerActivity) obj;
                View listDots = imageActivity.dotsContainer;
                if (listDots == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("dotsContainer");
                    throw null;
                }
                // When the flag is true, the dots are hidden and the pager stops taking swipes;
                // false restores both.
                listDots.setVisibility(!activeState ? View.VISIBLE : View.GONE);
                ViewPager2 pager = imageActivity.pager;
                if (pager == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("pager");
                    throw null;
                }
                pager.setUserInputEnabled(!activeState);
                break;

            default:
                Boolean zoomed = (Boolean) msg;
                ImageSlideAdapter slideAdapter = (ImageSlideAdapter) obj;
                // A null flag throws NullPointerException here instead of being passed on.
                zoomed.getClass();
                slideAdapter.zoomListener.invoke(zoomed);
                break;
        }

        Unit c = Unit.INSTANCE;
        return c;
    }
}
