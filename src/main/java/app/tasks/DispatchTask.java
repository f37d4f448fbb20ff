/*
 * Runs one follow-up action chosen by kind, working directly on the target object's fields. Kind
 * 10 and the default branch, which takes every kind other than 10 to 15, append the next page of a
 * list to a RecyclerView adapter. Kinds 11, 13, 14 and 15 move focus, with 15 also scrolling to
 * the top, and kind 12 drains a download queue on a service. A required view field that is still
 * null raises UninitializedPropertyAccessException through Intrinsics; the throw null after each
 * such call is never reached.
 */
package app.tasks;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.dallera.wearstore.CategoryActivity;
import com.dallera.wearstore.DownloadManagerActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.UpdatesActivity;
import com.dallera.wearstore.WfCategoryListActivity;

import app.ui2.DownloadTask;
import app.ui2.HomeFragment;
import app.ui2.MineFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                CategoryActivity activity = (CategoryActivity) target;
                // endIndex may run past the list; it is clamped below before use.
                int endIndex = activity.visibleCount + activity.pageSize;
                // visibleCount already covers the whole filtered list, so nothing is added; only
                // the loading view is hidden and isLoading cleared.
                if (activity.visibleCount >= activity.filteredApps.size()) {
                    View loading = activity.loadingView;
                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                        activity.isLoading = false;
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("loadingView");
                        throw null;
                    }
                } else {
                    // The end is clamped to the list size; with visibleCount 20, pageSize 10 and 25
                    // items, safeEnd is 25 and the page holds 5 items.
                    int safeEnd = endIndex > activity.filteredApps.size() ? activity.filteredApps.size() : endIndex;
                    List subList = activity.filteredApps.subList(activity.visibleCount, safeEnd);
                    RecyclerView.Adapter adapter = activity.adapter;
                    // addAll copies the elements of the subList view into visibleApps;
                    // notifyDataSetChanged then rebinds the whole list, not just the new range.
                    activity.visibleApps.addAll(subList);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // visibleCount moves to safeEnd, so the next page starts just after this one.
                    activity.visibleCount = safeEnd;
                    // isLoading is cleared before the view checks, so it is already false if
                    // loadingView or scrollView turns out to be unset and an exception is thrown.
                    activity.isLoading = false;
                    View loading = activity.loadingView;
                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                        NestedScrollView scroll = activity.scrollView;
                        if (scroll != null) {
                            // requestLayout makes the scroll view measure again now that the list
                            // has grown and the loading view is gone.
                            scroll.requestLayout();
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("scroll");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("loadingView");
                        throw null;
                    }
                }
            }
            case 11: {
                // Cases 11, 13 and 14 only give focus to one view of the target; an unset view
                // throws instead of being skipped.
                View focusTarget = ((DownloadManagerActivity) target).header;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("header");
                    throw null;
                }
            }
            case 12: {
                DownloadService service = (DownloadService) target;
                try {
                    while (true) {
                        // poll returning null ends the loop, so a task queued before the final
                        // poll is still handled in this run.
                        DownloadTask task = (DownloadTask) service.getDownloadQueue().poll();
                        if (task == null) {
                            break;
                        }
                        // The cancel flag is cleared for each task, so a cancel set for an earlier
                        // task does not stop this one.
                        service.setCancelRequested(false);
                        long taskId = task.taskId;
                        service.setCurrentAppId(taskId);
                        // The task's progress starts at 0 in the shared companion map, keyed by
                        // taskId, and a first report with all flags false is sent before the
                        // download begins.
                        DownloadService.Companion.getProgressMap().put(taskId, 0);
                        service.sendProgress(task, 0, false, false, false, false);
                        service.download(task);
                    }
                } finally {
                    // Runs even if a download throws, so running is always reset and the service
                    // always stops; a currentAppId of -1 means no task.
                    synchronized (service) {
                        service.setRunning(false);
                        service.setCurrentAppId(-1L);
                    }
                    // stopForeground(true) also removes the foreground notification before the
                    // service stops itself.
                    service.stopForeground(true);
                    service.stopSelf();
                }
                return;
            }
            case 13: {
                View focusTarget = ((HomeFragment) target).btnSearch;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnSearch");
                    throw null;
                }
            }
            case 14: {
                View focusTarget = ((MineFragment) target).rootScroll;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rootScroll");
                    throw null;
                }
            }
            case 15: {
                UpdatesActivity activity = (UpdatesActivity) target;
                NestedScrollView scroll = activity.scrollContainer;
                if (scroll != null) {
                    // The scroll happens first; header is checked only afterwards, while a missing
                    // scrollContainer throws before anything moves.
                    scroll.scrollTo(0, 0);
                    View focusTarget = activity.header;
                    if (focusTarget != null) {
                        focusTarget.requestFocus();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("header");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scrollContainer");
                    throw null;
                }
            }
            default: {
                WfCategoryListActivity activity = (WfCategoryListActivity) target;
                ArrayList displayedRef = activity.pageItems;
                // displayedCount is taken before new items are added; it is the start of the range
                // passed to notifyItemRangeInserted.
                int displayedCount = displayedRef.size();

                ArrayList source = activity.allItems;
                Intrinsics.checkNotNullParameter(source, "<this>");
                List remaining;
                // The branches below put every item of allItems after the first displayedCount
                // into remaining: with 45 items and 40 shown, tailSize is 5 and remaining holds
                // items 40 to 44; with 40 of 40 shown, it is empty.
                if (displayedCount < 0) {
                    throw new IllegalArgumentException("Requested element count " + displayedCount + " is less than zero.");
                } else if (displayedCount == 0) {
                    remaining = CollectionsKt.toList(source);
                } else {
                    int tailSize = source.size() - displayedCount;
                    if (tailSize <= 0) {
                        remaining = CollectionsKt.emptyList();
                    } else if (tailSize == 1) {
                        if (source.isEmpty()) throw new NoSuchElementException("List is empty.");
                        // A tailSize of 1 means only the last element is left, so a one-item list
                        // of it is used.
                        remaining = CollectionsKt.listOf(source.get(CollectionsKt.getLastIndex(source)));
                    } else {
                        ArrayList list = new ArrayList<>(tailSize);
                        int total = source.size();
                        for (int i = displayedCount; i < total; i++) {
                            list.add(source.get(i));
                        }
                        remaining = list;
                    }
                }

                // Take at most activity.pageSize items from remaining
                List nextPage = CollectionsKt.take(remaining, activity.pageSize);
                boolean allLoaded = true;
                // An empty page leaves pageItems unchanged and notifies nothing; otherwise the new
                // rows are reported as inserted from displayedCount, e.g. 5 rows at position 40
                // when pageSize is 20 and 5 remain.
                if (!nextPage.isEmpty()) {
                    displayedRef.addAll(nextPage);
                    RecyclerView.Adapter adapter = activity.adapter;
                    if (adapter != null) {
                        adapter.notifyItemRangeInserted(displayedCount, nextPage.size());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                }

                // isLoading is cleared and the load-more row hidden whether or not any items were
                // added.
                activity.isLoading = false;
                View loadMoreLayout = activity.loadMoreLayout;
                if (loadMoreLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("loadMoreLayout");
                    throw null;
                }
                loadMoreLayout.setVisibility(View.GONE);

                int totalCount = activity.allItems.size();
                // allLoaded ends true once pageItems holds at least as many items as allItems: 45
                // of 45 gives true, while 40 of 100 with pageSize 20 reaches 60 and gives false.
                if (displayedRef.size() < totalCount) {
                    allLoaded = false;
                }
                activity.allLoaded = allLoaded;
            }
        }
    }
}
