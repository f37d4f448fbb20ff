/*
 * A Runnable that hands input focus to DetailActivity's scroll view. The mode set at construction
 * decides how much earlier focus state is cleared first. Both branches throw an
 * uninitialized-property exception when a view they need has not been set on the activity.
 */
package app.ui2;

import android.view.View;

import com.dallera.wearstore.DetailActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollFocusTask implements Runnable {
    /**
     * 0 selects the full focus reset; any other value selects the lighter branch.
     */
    public final int mode;
    public final DetailActivity activity;

    public ScrollFocusTask(DetailActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DetailActivity detailActivity;
        switch (this.mode) {
            case 0: {
                detailActivity = this.activity;
                // Mode 0 clears focus from the screenshot strip and from whatever the window
                // currently focuses, so the later requestFocus moves focus to scroll rather than
                // leaving it elsewhere.
                View view = detailActivity.screenshotsScroll;
                if (view != null) {
                    view.clearFocus();
                    View currentFocus = detailActivity.getWindow().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                    // Both focusable flags are set before requestFocus because in touch mode a
                    // view that is not focusable in touch mode refuses focus.
                    View view2 = detailActivity.scroll;
                    if (view2 != null) {
                        view2.setFocusable(true);
                        View view3 = detailActivity.scroll;
                        if (view3 != null) {
                            view3.setFocusableInTouchMode(true);
                            View view4 = detailActivity.scroll;
                            if (view4 != null) {
                                view4.requestFocus();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                                throw null;
                            }
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("screenshotsScroll");
                throw null;
            }

            default: {
                detailActivity = this.activity;
                // This branch only makes scroll focusable and requests focus, without clearing
                // other views first. In touch mode it succeeds only if scroll is already focusable
                // in touch mode.
                View view = detailActivity.scroll;
                if (view != null) {
                    view.setFocusable(true); // <--- 不碰 setFocusableInTouchMode
                    View view2 = detailActivity.scroll;
                    if (view2 != null) {
                        view2.requestFocus();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                }
                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
            }
        }
    }
}
