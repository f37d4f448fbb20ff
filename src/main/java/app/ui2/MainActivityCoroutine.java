/*
 * Packs four coroutine bodies for MainActivity into one SuspendLambda, selected by the step
 * number. Step 0 hides the loading layer, opens the new-version screen and finishes the activity.
 * Step 1 shows the main pager, building its three pages and dot indicators once, or shows the
 * offline dialog when there is no network. Steps 2 and 3 only show the offline dialog. None of the
 * bodies suspends, so each runs straight through.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.dallera.wearstore.MainActivity;
import com.dallera.wearstore.NewVersionActivity;
import com.dallera.wearstore.R;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class MainActivityCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the body; create copies it into every new instance, so a launched copy runs the same
     * body.
     */
    public final int step;
    public final MainActivity mainActivity;

    public MainActivityCoroutine(MainActivity mainActivity, Continuation completion, int i) {
        // Arity 2 matches the (scope, continuation) pair that the coroutine builder passes to
        // invoke.
        super(2, completion);
        this.step = i;
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.step;
        CoroutineScope receiver = (CoroutineScope) obj;
        Continuation completion = (Continuation) obj2;
        // Every branch does the same thing: it builds a fresh instance bound to the caller's
        // continuation and runs its body at once, with Unit as the resumed value.
        switch (i) {
            case 0:
                ((MainActivityCoroutine) create(receiver, completion)).invokeSuspend(Unit.INSTANCE);
                break;
            case 1:
                ((MainActivityCoroutine) create(receiver, completion)).invokeSuspend(Unit.INSTANCE);
                break;
            case 2:
                ((MainActivityCoroutine) create(receiver, completion)).invokeSuspend(Unit.INSTANCE);
                break;
            default:
                ((MainActivityCoroutine) create(receiver, completion)).invokeSuspend(Unit.INSTANCE);
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        switch (this.step) {
            case 0:
                // Each branch keeps the step, so any step other than 0 to 2 becomes 3, which
                // invokeSuspend handles the same way in its default.
                return new MainActivityCoroutine(this.mainActivity, completion, 0);
            case 1:
                return new MainActivityCoroutine(this.mainActivity, completion, 1);
            case 2:
                return new MainActivityCoroutine(this.mainActivity, completion, 2);
            default:
                return new MainActivityCoroutine(this.mainActivity, completion, 3);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.step;
        MainActivity mainActivity = this.mainActivity;
        switch (i) {
            case 0:
                // Rethrows if the value handed in is a failure result; the Unit passed from invoke
                // gets through.
                ResultKt.throwOnFailure(obj);
                View view = mainActivity.loadingLayer;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("loadingLayer");
                    throw null;
                }
                // The loading layer is hidden before the new screen starts, and finish then
                // removes this activity.
                view.setVisibility(View.GONE);
                mainActivity.startActivity(new Intent(mainActivity, NewVersionActivity.class));
                mainActivity.finish();
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(obj);
                int i2 = MainActivity.ZERO;
                // Without a network, the pager stays as it was and only the offline dialog shows.
                if (!mainActivity.isNetworkAvailable()) {
                    mainActivity.showOfflineDialog();
                } else {
                    View view2 = mainActivity.pager;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pager");
                        throw null;
                    }
                    // pagesBuilt works as a built-once flag. After the first setup it is true, so
                    // later runs skip rebuilding and only reveal the pager.
                    if (!mainActivity.pagesBuilt) {
                        LinearLayout linearLayout = (LinearLayout) mainActivity.findViewById(R.id.layout_dots);
                        // Clears both the dot views and the list that tracks them, so a build
                        // never doubles the indicators.
                        linearLayout.removeAllViews();
                        ArrayList list = mainActivity.tabViews;
                        list.clear();
                        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(mainActivity);
                        ViewPager2 viewPager2 = mainActivity.pager;
                        if (viewPager2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("pager");
                            throw null;
                        }
                        viewPager2.setAdapter(mainPagerAdapter);
                        float f = mainActivity.getResources().getDisplayMetrics().density;
                        // The dot size is 7 dp and the side margin 4 dp: at density 3.0 that is 21
                        // px dots with 12 px margins, so 24 px between dots.
                        int i3 = (int) (7 * f);
                        int i4 = (int) (4 * f);
                        // Three dots, one per page of MainPagerAdapter, whose item count is also
                        // 3.
                        for (int i5 = 0; i5 < 3; i5++) {
                            View view3 = new View(mainActivity);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(i3, i3);
                            layoutParams.setMargins(i4, 0, i4, 0);
                            view3.setLayoutParams(layoutParams);
                            view3.setBackground(view3.getContext().getDrawable(R.drawable.dot_circle));
                            linearLayout.addView(view3);
                            list.add(view3);
                        }
                        ViewPager2 viewPager22 = mainActivity.pager;
                        if (viewPager22 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("pager");
                            throw null;
                        }
                        // Registered inside the built-once block, so the callback is added only
                        // once.
                        viewPager22.registerOnPageChangeCallback(new PageIndicatorCallback(3, mainActivity));
                        linearLayout.setVisibility(View.VISIBLE);
                        // Marks page 0 before any page change fires, matching the
                        // setCurrentItem(0) below.
                        mainActivity.highlightTab(0);
                        mainActivity.pagesBuilt = true;
                    }
                    View view4 = mainActivity.loadingLayer;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("loadingLayer");
                        throw null;
                    }
                    view4.setVisibility(View.GONE);
                    // view2 is the same pager, fetched before the build block.
                    view2.setVisibility(View.VISIBLE);
                    ViewPager2 viewPager23 = mainActivity.pager;
                    if (viewPager23 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pager");
                        throw null;
                    }
                    // false jumps straight to the first page without a scroll animation.
                    viewPager23.setCurrentItem(0, false);
                }
                return Unit.INSTANCE;
            case 2:
                ResultKt.throwOnFailure(obj);
                int i7 = MainActivity.ZERO;
                mainActivity.showOfflineDialog();
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(obj);
                int i6 = MainActivity.ZERO;
                mainActivity.showOfflineDialog();
                return Unit.INSTANCE;
        }
    }
}
