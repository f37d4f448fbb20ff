/*
 * Starts the next page load when a list reaches its bottom. It sets the activity's loading flag
 * and shows its loading view before posting the load task to the scroll view.
 */
package app.tasks;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.CategoryActivity;
import com.dallera.wearstore.WfCategoryListActivity;

/**
 * Loads the next page once the list is scrolled to its end: kind 2 for CategoryActivity
 * (DispatchTask 10), any other kind for WfCategoryListActivity (DispatchTask default branch).
 */
public final class ScrollChangeHandler implements NestedScrollView.OnScrollChangeListener {
    public final int kind;
    public final Object target;

    public ScrollChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only downward scrolling at the very bottom passes. For example, scrollY going from 400
        // to 420 with canScrollVertically(1) false continues, while 420 to 400, or any move with
        // content still below, returns.
        if (scrollY <= oldScrollY || v.canScrollVertically(1)) {
            return;
        }
        if (kind == 2) {
            CategoryActivity activity = (CategoryActivity) target;
            // isLoading stops a second load from being posted while one is pending; visibleCount
            // below the list size, such as 20 of 45, means items remain.
            if (!activity.isLoading && activity.visibleCount < activity.filteredApps.size()) {
                activity.isLoading = true;
                activity.loadingView.setVisibility(View.VISIBLE);
                v.post(new DispatchTask(10, activity));
            }
        } else {
            WfCategoryListActivity activity = (WfCategoryListActivity) target;
            if (!activity.isLoading && !activity.allLoaded) {
                activity.isLoading = true;
                activity.loadMoreLayout.setVisibility(View.VISIBLE);
                v.post(new DispatchTask(16, activity));
            }
        }
    }
}
