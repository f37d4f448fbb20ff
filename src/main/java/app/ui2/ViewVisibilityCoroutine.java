/*
 * Coroutine bodies, chosen by mode, that hide a view. Modes 0 to 2 set the captured view to GONE,
 * and modes 1 and 2 skip a null view. Mode 3 holds a DetailActivity and, while it is still alive,
 * replaces the screenshot loading view with the screenshot strip and then fills the strip. create
 * rebuilds an instance with the same mode and target, and invoke runs that instance immediately.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;

import com.dallera.wearstore.DetailActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ViewVisibilityCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so one field can hold a View for modes 0 to 2 or the
     * DetailActivity for mode 3.
     */
    public final KeyEvent.Callback view;

    public ViewVisibilityCoroutine(KeyEvent.Callback callback, Continuation completion, int i) {
        super(2, completion);
        this.mode = i;
        this.view = callback;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // The mode is carried into the new instance so it runs the same body; the target is cast
        // back to the type its mode expects.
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
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) completion;
        switch (this.mode) {
            case 0:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 1:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 2:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                ((ViewVisibilityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.mode;
        switch (i) {
            case 0:
                // throwOnFailure rethrows when the coroutine resumed with a failure, so the view
                // is only changed on success.
                ResultKt.throwOnFailure(obj);
                ((View) this.view).setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(obj);
                View view = (View) this.view;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                return Unit.INSTANCE;
            case 2:
                ResultKt.throwOnFailure(obj);
                View view2 = (View) this.view;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(obj);
                DetailActivity detailActivity = (DetailActivity) this.view;
                // Nothing changes once the activity is finishing or destroyed; its views are left
                // as they were.
                if (!detailActivity.isFinishing() && !detailActivity.isDestroyed()) {
                    View loadingView = detailActivity.screenshotsLoading;
                    if (loadingView == null) {
                        // Both screenshot views are late-initialised and throw, naming the
                        // property, if read before they are set.
                        Intrinsics.throwUninitializedPropertyAccessException("screenshotsLoading");
                        throw null;
                    }
                    loadingView.setVisibility(View.GONE);
                    View scrollView = detailActivity.screenshotsScroll;
                    if (scrollView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("screenshotsScroll");
                        throw null;
                    }
                    // The loading view is hidden before the screenshots are shown, and
                    // populateScreenshots is called only after both changes.
                    scrollView.setVisibility(View.VISIBLE);
                    detailActivity.populateScreenshots();
                }
                return Unit.INSTANCE;
        }
    }
}
