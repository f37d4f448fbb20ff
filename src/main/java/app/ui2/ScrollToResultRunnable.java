/*
 * Task for the package installer screen. Mode 0 moves focus to the scroll container; any other
 * mode smoothly scrolls that container so the result title comes to the top. Both read
 * late-initialised views and throw if those have not been set yet.
 */
package app.ui2;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.PackageInstallerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollToResultRunnable implements Runnable {
    public final int mode;
    public final PackageInstallerActivity activity;

    public ScrollToResultRunnable(PackageInstallerActivity packageInstallerActivity, int i) {
        this.mode = i;
        this.activity = packageInstallerActivity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        PackageInstallerActivity packageInstallerActivity = this.activity;
        switch (i) {
            case 0:
                View view = packageInstallerActivity.scrollRoot;
                if (view != null) {
                    view.requestFocus();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scrollRoot");
                    throw null;
                }
            default:
                NestedScrollView nestedScrollView = packageInstallerActivity.scrollRoot;
                if (nestedScrollView != null) {
                    View resultTitle = packageInstallerActivity.tvResultTitle;
                    if (resultTitle != null) {
                        // smoothScrollBy takes distances, so the current offsets are subtracted. x
                        // returns to 0, and y moves by the title's top within its parent minus
                        // scrollY; a top of 800 with scrollY 200 scrolls by 600.
                        nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), resultTitle.getTop() - nestedScrollView.getScrollY());
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tvResultTitle");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scrollRoot");
                    throw null;
                }
        }
    }
}
