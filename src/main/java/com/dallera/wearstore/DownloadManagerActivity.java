/*
 * Lists the download tasks held in DownloadService.downloadTasks. When there are none, it shows an
 * "empty" hint instead of the list. The list is rebuilt in onCreate and again on every resume. A
 * ScreenEventReceiver registered for PROGRESS_UPDATE broadcasts lives from onCreate until
 * onDestroy. On resume, a DispatchTask is also posted to the header after 50 ms.
 */
package com.dallera.wearstore;

import app.tasks.DispatchTask;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ScreenEventReceiver;

import java.util.ArrayList;

import app.ui2.AppListAdapter;
import app.ui2.ScalableActivity;

public final class DownloadManagerActivity extends ScalableActivity {
    public View header;
    public NestedScrollView scrollView;

    public LinearLayout container;
    public RecyclerView recyclerView;

    public final ScreenEventReceiver progressReceiver = new ScreenEventReceiver(5, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        this.scrollView = (NestedScrollView) findViewById(R.id.dm_page_root_scroll);
        this.header = findViewById(R.id.dm_page_header);
        TextView titleView = findViewById(R.id.tv_dm_page_title);
        this.container = findViewById(R.id.dm_page_container);

        View headerView = this.header;
        ViewUtils.formatGreenHeader(headerView, titleView);
        LinearLayout container = this.container;
        ViewUtils.applyRoundEdgePadding(container, 60);
        RecyclerView rv = findViewById(R.id.rv_dm_full_list);
        this.recyclerView = rv;
        rv.setLayoutManager(new LinearLayoutManager(this));
        refreshDownloadList();
        IntentFilter intentFilter = new IntentFilter("com.dallera.wearstore.PROGRESS_UPDATE");
        if (Build.VERSION.SDK_INT >= 33) {
            // 2 = RECEIVER_EXPORTED
            registerReceiver(this.progressReceiver, intentFilter, RECEIVER_EXPORTED);
            // Returning here skips the two-argument registration used on older versions.
            return;
        }
        registerReceiver(this.progressReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A failed unregister is ignored, so onDestroy never throws from here.
        try {
            unregisterReceiver(this.progressReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        // Each resume rebuilds from the shared task list, so tasks added or removed while the
        // screen was away show up.
        refreshDownloadList();
        RecyclerView recyclerView = this.recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        View header = this.header;
        header.postDelayed(new DispatchTask(11, this), 50L);
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }

    /**
     * Safe to call repeatedly: any previous hint is found by its tag and removed first, so hints
     * never stack. An empty list hides the RecyclerView and adds a fresh hint. A non-empty list
     * shows it again and sets a new adapter on each call.
     */
    public final void refreshDownloadList() {
        ArrayList data = DownloadService.downloadTasks;
        LinearLayout container = findViewById(R.id.dm_page_container);
        RecyclerView rv = findViewById(R.id.rv_dm_full_list);
        View existingHint = container.findViewWithTag("empty_hint");
        if (existingHint != null) {
            container.removeView(existingHint);
        }

        if (data.isEmpty()) {
            rv.setVisibility(View.GONE);
            TextView tvEmpty = new TextView(this);
            tvEmpty.setTag("empty_hint");
            tvEmpty.setText("暂无下载任务");
            tvEmpty.setTextColor(-7433841);
            tvEmpty.setTextSize(14.0f);
            tvEmpty.setGravity(Gravity.CENTER);
            float density = tvEmpty.getResources().getDisplayMetrics().density;
            // The top padding is 18 dp turned into pixels by the display density. At density 2.0
            // it comes to 36 px.
            tvEmpty.setPadding(0, (int) (18 * density), 0, 0);
            container.addView(tvEmpty);
        } else {
            rv.setVisibility(View.VISIBLE);
            rv.setAdapter(new AppListAdapter(data, 2));
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
