/*
 * Shows a paged list of apps for one title. The source is an explicit "list" extra, the top 15
 * apps by one of two sort orders, or an exact category match. The watch-face title uses a
 * two-column grid and every other title a single column. Only the first pageSize items are copied
 * into visibleApps, the list the adapter is built on. After that, a ScrollChangeHandler is
 * attached to the scroll view.
 */
package com.dallera.wearstore;

import app.tasks.ScrollChangeHandler;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.AppSortComparator;

import java.util.ArrayList;
import java.util.List;

import app.ui2.AppListAdapter;
import app.ui2.ScalableActivity;

import kotlin.collections.CollectionsKt;

public final class CategoryActivity extends ScalableActivity {
    public View headerView;
    public NestedScrollView scrollView;
    public RecyclerView.Adapter adapter;
    public WearLoadingView loadingView;
    public View loadMoreAnchor;
    /**
     * Number of filteredApps entries already copied into visibleApps. It stays 0 when the source
     * list is empty.
     */
    public int visibleCount;
    public boolean isLoading;
    public List filteredApps = new ArrayList();
    /**
     * The adapter is built on this list, so it must be changed in place and never reassigned.
     */
    public final ArrayList visibleApps = new ArrayList();
    public final int pageSize;

    public CategoryActivity() {
        pageSize = 15;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        View findViewById = findViewById(R.id.category_header);
        TextView titleView = findViewById(R.id.tv_title);
        ViewUtils.formatGreenHeader(findViewById, titleView);
        this.headerView = findViewById;
        this.scrollView = (NestedScrollView) findViewById(R.id.category_root_scroll);
        this.loadingView = findViewById(R.id.wear_loading);
        this.loadMoreAnchor = findViewById(R.id.load_more_anchor);

        LinearLayout categoryContainer = findViewById(R.id.category_container);
        ViewUtils.applyRoundEdgePadding(categoryContainer, 60);

        String stringExtra = getIntent().getStringExtra("title");
        if (stringExtra == null) {
            stringExtra = "列表";
        }
        titleView.setText(stringExtra);

        Iterable allApps = JsonUtils.INSTANCE.loadAppsFromJson(this, true);
        // A sent "list" comes first; the two fixed titles keep the newest 15. Any other title
        // is treated as a category name and matched exactly against getCategory(). An unknown name
        // yields an empty list.
        List sentList = (List) getIntent().getSerializableExtra("list");
        if (sentList != null) {
            filteredApps = sentList;
        } else if (stringExtra.equals("最新上架")) {
            // After sorting, take(15) keeps the first 15 in comparator order, or every app when
            // there are fewer.
            filteredApps = CollectionsKt.toList(CollectionsKt.take(CollectionsKt.sortedWith(allApps, new AppSortComparator(2)), 15));
        } else if (stringExtra.equals("最近更新")) {
            filteredApps = CollectionsKt.toList(CollectionsKt.take(CollectionsKt.sortedWith(allApps, new AppSortComparator(3)), 15));
        } else {
            ArrayList filtered = new ArrayList();
            for (Object o : allApps) {
                if (stringExtra.equals(((AppInfo) o).getCategory())) {
                    filtered.add(o);
                }
            }
            filteredApps = CollectionsKt.toList(filtered);
        }

        RecyclerView rv = findViewById(R.id.rv_category_list);
        rv.setHasFixedSize(true);

        // Here the title also picks the layout. The grid uses adapter style 1 and the linear list
        // uses style 0.
        if (stringExtra.equals("表盘美化")) {
            rv.setLayoutManager(new GridLayoutManager(this, 2));
            this.adapter = new AppListAdapter(this.visibleApps, 1);
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this));
            this.adapter = new AppListAdapter(this.visibleApps, 0);
        }
        rv.setAdapter(this.adapter);

        // First page: at most pageSize items
        if (!filteredApps.isEmpty()) {
            // With 40 filtered apps this shows 15 and sets visibleCount to 15. With 7 it shows all
            // 7.
            int count = Math.min(filteredApps.size(), this.pageSize);
            visibleApps.addAll(filteredApps.subList(0, count));
            RecyclerView.Adapter adapter = this.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            this.visibleCount = count;
        }

        this.scrollView.setOnScrollChangeListener(new ScrollChangeHandler(2, this));
        this.headerView.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}
