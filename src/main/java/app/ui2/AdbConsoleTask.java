/*
 * Runnable that acts on one console activity according to a kind code fixed at construction, so
 * one class serves as both the finish action and the scroll-to-end action. Both scrolling branches
 * read the activity's scroll view field when run() executes. The task must therefore run only
 * after that field has been assigned.
 */
package app.ui2;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.AdbConsoleActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable for the console activity. Kind 0 finishes the activity. Every other kind scrolls its
 * scroll view to the bottom.
 */
public final class AdbConsoleTask implements Runnable {
    public final int kind;
    public final AdbConsoleActivity activity;

    public AdbConsoleTask(AdbConsoleActivity adbConsoleActivity, int kind) {
        this.kind = kind;
        this.activity = adbConsoleActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        AdbConsoleActivity adbConsoleActivity = this.activity;
        switch (kind) {
            case 0:
                adbConsoleActivity.finish();
                return;
            case 1:
                NestedScrollView nestedScrollView = adbConsoleActivity.scrollView;
                if (nestedScrollView != null) {
                    nestedScrollView.fullScroll(android.view.View.FOCUS_DOWN);
                    return;
                } else {
                    // The call always throws and reports the unset field under the name given
                    // here. The following throw null is never reached; it only satisfies Java's
                    // rule that the branch must not fall through.
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
            default:
                NestedScrollView nestedScrollView2 = adbConsoleActivity.scrollView;
                if (nestedScrollView2 != null) {
                    nestedScrollView2.fullScroll(android.view.View.FOCUS_DOWN);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
        }
    }
}
