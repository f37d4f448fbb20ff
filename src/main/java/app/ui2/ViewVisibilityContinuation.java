/*
 * Coroutine body that shows or hides one view by comparing two pairs of numbers. The view is
 * VISIBLE when current exceeds total or start exceeds end, and GONE otherwise. create copies the
 * captured values into a fresh instance for each run.
 */
package app.ui2;

import android.view.View;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ViewVisibilityContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long $current;
    public final long $total;
    public final long $start;
    public final long $end;
    public final View $this_applyVariableShadow;

    public ViewVisibilityContinuation(long current, long total, long start, long end, View view, Continuation completion) {
        super(2, completion);
        this.$current = current;
        this.$total = total;
        this.$start = start;
        this.$end = end;
        this.$this_applyVariableShadow = view;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        long end = this.$end;
        long current = this.$current;
        return new ViewVisibilityContinuation(current, this.$total, this.$start, end, this.$this_applyVariableShadow, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        ((ViewVisibilityContinuation) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        long current = this.$current;
        long total = this.$total;
        View view = this.$this_applyVariableShadow;
        // Example: current 5, total 10, start 3, end 8 makes both tests false, so the view is
        // gone. Raising current to 11 makes it visible.
        if (current > total || this.$start > this.$end) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return Unit.INSTANCE;
    }
}
