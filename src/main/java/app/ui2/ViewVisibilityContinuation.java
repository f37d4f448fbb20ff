package app.ui2;

import android.view.View;

import async.TaskScope;
import coroutine.Completion;
import functions.TwoArgFunction;
import lang.KotlinUnit;
import suspending.SuspendBlock;
import util.ViewUtils;

/**
 * This shows the view when either pair is out of order and hides it otherwise.
 */
public final class ViewVisibilityContinuation extends SuspendBlock implements TwoArgFunction {
    public final long $current;
    public final long $total;
    public final long $start;
    public final long $end;
    public final View $this_applyVariableShadow;

    public ViewVisibilityContinuation(long current, long total, long start, long end, View view, Completion completion) {
        super(completion);
        this.$current = current;
        this.$total = total;
        this.$start = start;
        this.$end = end;
        this.$this_applyVariableShadow = view;
    }

    @Override
    public final Completion create(Object obj, Completion completion) {
        long end = this.$end;
        long current = this.$current;
        // A new instance carries the same four bounds and view, and only the completion differs.
        return new ViewVisibilityContinuation(current, this.$total, this.$start, end, this.$this_applyVariableShadow, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        ((ViewVisibilityContinuation) create((TaskScope) obj, (Completion) completion)).invokeSuspend(KotlinUnit.INSTANCE);
        return KotlinUnit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ViewUtils.throwOnFailure(obj);
        long current = this.$current;
        long total = this.$total;
        View view = this.$this_applyVariableShadow;
        // Take current 5 and total 3: the view becomes VISIBLE. With current 2, total 3, start 1
        // and end 4, it becomes GONE.
        if (current > total || this.$start > this.$end) {
            view.setVisibility(0);
        } else {
            view.setVisibility(8);
        }
        return KotlinUnit.INSTANCE;
    }
}
