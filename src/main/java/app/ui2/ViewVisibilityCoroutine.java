package app.ui2;

import android.view.KeyEvent;
import android.view.View;

import com.dallera.wearstore.DetailActivity;

import async.TaskScope;
import coroutine.Completion;
import functions.TwoArgFunction;
import intrinsics.NullChecks;
import lang.KotlinUnit;
import suspending.SuspendBlock;
import util.ViewUtils;

/**
 * Modes 0 to 2 hide a plain View. Mode 3, or any higher value, updates the screenshot area of a
 * DetailActivity.
 */
public final class ViewVisibilityCoroutine extends SuspendBlock implements TwoArgFunction {
    public final int mode;
    public final KeyEvent.Callback view;

    public ViewVisibilityCoroutine(KeyEvent.Callback callback, Completion completion, int i) {
        super(completion);
        this.mode = i;
        this.view = callback;
    }

    @Override
    public final Completion create(Object obj, Completion completion) {
        // A copy keeps the same mode. Any mode from 3 up casts the target to DetailActivity, so
        // the view given for those must be one.
        switch (this.mode) {
            case 0:
                return new ViewVisibilityCoroutine((View) this.view, completion, 0);
            case 1:
                return new ViewVisibilityCoroutine((View) this.view, completion, 1);
            case 2:
                return new ViewVisibilityCoroutine((View) this.view, completion, 2);
            default:
                return new ViewVisibilityCoroutine((DetailActivity) this.view, completion, 3);
        }
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        TaskScope scope = (TaskScope) obj;
        Completion continuation = (Completion) completion;
        switch (this.mode) {
            case 0:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(KotlinUnit.INSTANCE);
                return KotlinUnit.INSTANCE;
            case 1:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(KotlinUnit.INSTANCE);
                return KotlinUnit.INSTANCE;
            case 2:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(KotlinUnit.INSTANCE);
                return KotlinUnit.INSTANCE;
            default:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(KotlinUnit.INSTANCE);
                return KotlinUnit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.mode;
        switch (i) {
            case 0:
                ViewUtils.throwOnFailure(obj);
                ((View) this.view).setVisibility(8);
                return KotlinUnit.INSTANCE;
            case 1:
                ViewUtils.throwOnFailure(obj);
                View view = (View) this.view;
                // Modes 1 and 2 accept a null view and then do nothing.
                if (view != null) {
                    view.setVisibility(8);
                }
                return KotlinUnit.INSTANCE;
            case 2:
                ViewUtils.throwOnFailure(obj);
                View view2 = (View) this.view;
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                return KotlinUnit.INSTANCE;
            default:
                ViewUtils.throwOnFailure(obj);
                DetailActivity detailActivity = (DetailActivity) this.view;
                // Nothing is touched once the activity is finishing or destroyed, because its
                // views may already be gone.
                if (!detailActivity.isFinishing() && !detailActivity.isDestroyed()) {
                    View loadingView = detailActivity.screenshotsLoading;
                    if (loadingView == null) {
                        NullChecks.throwUninitialized("screenshotsLoading");
                        throw null;
                    }
                    loadingView.setVisibility(8);
                    View scrollView = detailActivity.screenshotsScroll;
                    if (scrollView == null) {
                        NullChecks.throwUninitialized("screenshotsScroll");
                        throw null;
                    }
                    // The loading view is hidden before the screenshots are shown, and
                    // onScreenshotsReady is called only after both changes.
                    scrollView.setVisibility(0);
                    detailActivity.onScreenshotsReady();
                }
                return KotlinUnit.INSTANCE;
        }
    }
}
