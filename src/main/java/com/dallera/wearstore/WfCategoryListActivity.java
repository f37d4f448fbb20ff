/*
 * Lists the watch faces of one category in a two-column grid, starting with a first page of items.
 * onCreate loads every app from JSON and keeps only those whose category equals a fixed value and
 * whose wfCategory equals the intent's "WF_CATEGORY" extra, which falls back to a default string.
 * The result goes into allItems. The first pageSize of them are copied into pageItems, which backs
 * the AppListAdapter. allLoaded records whether that first page already holds everything. A
 * ScrollChangeHandler bound to this activity is attached to the scroll container, and
 * getRootScroll hands that container to ScalableActivity.
 */
package com.dallera.wearstore;

import app.tasks.ScrollChangeHandler;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ui2.AppListAdapter;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class WfCategoryListActivity extends ScalableActivity {
    /**
     * Created in onCreate with pageItems as its list.
     */
    public AppListAdapter adapter;
    public NestedScrollView scrollView;
    public RecyclerView recyclerView;
    public View loadMoreLayout;
    public TextView titleText;
    /**
     * Every matching watch face; onCreate replaces it with a new list built from the filtered
     * results.
     */
    public ArrayList allItems = new ArrayList();
    /**
     * Final, so onCreate clears and refills this same list object, the one given to the adapter,
     * instead of replacing it.
     */
    public final ArrayList pageItems = new ArrayList();
    public boolean isLoading;
    /**
     * True once pageItems holds at least as many items as allItems.
     */
    public boolean allLoaded;
    /**
     * Number of items per page, and so the size of the first page.
     */
    public final int pageSize = 16;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wf_category_list);
        this.scrollView = (NestedScrollView) findViewById(R.id.wf_list_root_scroll);
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_wf_list);
        this.loadMoreLayout = findViewById(R.id.layout_wf_load_more);
        this.titleText = (TextView) findViewById(R.id.tv_wf_list_title);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.wf_list_inner_content);
        Intrinsics.checkNotNull(contentLayout);
        contentLayout.post(new ScreenPaddingRunnable(contentLayout, 60, true));
        String categoryQuery = getIntent().getStringExtra("WF_CATEGORY");
        // Without the extra, the default string is used both as the title and as the wfCategory
        // filter value.
        if (categoryQuery == null) {
            categoryQuery = "\u8868\u76d8\u4e13\u533a";
        }
        TextView textView = this.titleText;
        if (textView != null) {
            textView.setText(categoryQuery);
            Iterable watchFaceList = JsonUtils.INSTANCE.loadAppsFromJson(this, true);
            ArrayList filteredList = new ArrayList();
            for (Object element : watchFaceList) {
                AppInfo it = (AppInfo) element;
                // Both conditions must hold; Intrinsics.areEqual treats null safely, so apps with
                // a null category or wfCategory are skipped instead of throwing.
                if (Intrinsics.areEqual(it.getCategory(), "\u8868\u76d8\u7f8e\u5316") && Intrinsics.areEqual(it.getWfCategory(), categoryQuery)) {
                    filteredList.add(element);
                }
            }
            this.allItems = new ArrayList(filteredList);
            this.pageItems.clear();
            // take returns at most pageSize items in list order: 40 matches give a first page of
            // 16, and 5 matches give all 5.
            this.pageItems.addAll(CollectionsKt.take(this.allItems, this.pageSize));
            // With 40 matches, 16 >= 40 is false, so more remain; with 5 matches, or with none (0
            // >= 0), everything is already loaded.
            this.allLoaded = this.pageItems.size() >= this.allItems.size();
            this.adapter = new AppListAdapter(this.pageItems, 1);
            RecyclerView recyclerView2 = this.recyclerView;
            if (recyclerView2 != null) {
                // Two columns per row.
                recyclerView2.setLayoutManager(new GridLayoutManager(this, 2));
                RecyclerView recyclerView22 = this.recyclerView;
                if (recyclerView22 != null) {
                    AppListAdapter appListAdapter = this.adapter;
                    if (appListAdapter != null) {
                        recyclerView22.setAdapter(appListAdapter);
                        NestedScrollView nestedScrollView = this.scrollView;
                        if (nestedScrollView != null) {
                            // Registered only after the adapter is in place, so scroll callbacks
                            // never arrive before the grid has its data.
                            nestedScrollView.setOnScrollChangeListener(new ScrollChangeHandler(5, this));
                            findViewById(R.id.wf_top_gap).requestFocus();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("rv");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("rv");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        throw null;
    }

    @Override
    public final NestedScrollView getRootScroll() {
        NestedScrollView nestedScrollView = this.scrollView;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scroll");
        throw null;
    }
}
