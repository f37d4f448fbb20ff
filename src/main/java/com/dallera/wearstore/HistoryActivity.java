/*
 * Shows the version history of one app, passed in as an AppInfo extra, and finishes at once when
 * that extra is missing or of another type. The current version becomes a HistoryInfo placed ahead
 * of the history versions. Entries with a repeated version code are dropped, and the rest is
 * sorted and handed to HistoryAdapter together with the AppInfo. Generic motion events go first to
 * ViewUtils.handleVerticalScroll on the root scroll view.
 */
package com.dallera.wearstore;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.AppSortComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import app.ui2.HistoryAdapter;
import app.ui2.ScalableActivity;

public final class HistoryActivity extends ScalableActivity {
    /**
     * Root scroll view, assigned in onCreate and used by both onGenericMotionEvent and
     * getRootScroll.
     */
    public NestedScrollView scrollContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        View header = findViewById(R.id.history_header);
        TextView title = findViewById(R.id.tv_history_title_text);
        ViewUtils.formatGreenHeader(header, title);

        this.scrollContainer = findViewById(R.id.history_root_scroll);
        LinearLayout mainContainer = findViewById(R.id.history_container);
        ViewUtils.applyRoundEdgePadding(mainContainer, 100);

        AppInfo appInfo;
        // From API 33 the extra is read by the typed overload. Older versions read the
        // "app_base_data" Serializable and check its type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appInfo = getIntent().getSerializableExtra("app_base_data", AppInfo.class);
        } else {
            Serializable serial = getIntent().getSerializableExtra("app_base_data");
            appInfo = (serial instanceof AppInfo) ? (AppInfo) serial : null;
        }

        if (appInfo == null) {
            // There is nothing to show without app data; the return keeps the list setup below
            // from running.
            finish();
            return;
        }

        List<HistoryInfo> rawList = new ArrayList<>();
        // The current version goes first so that, in the dedupe below, it wins over a history
        // entry with the same code.
        rawList.add(new HistoryInfo(appInfo.getVersion(), appInfo.getCode(), appInfo.getMinSdk(), appInfo.getSize(), appInfo.getDownloadUrl()));
        rawList.addAll(appInfo.getHistoryVersion());

        // Keep only the first entry for each version code
        Set<Integer> selectedCodes = new HashSet<>();
        List<HistoryInfo> tempDistinct = new ArrayList<>();
        for (HistoryInfo info : rawList) {
            // HashSet.add returns false for a code already seen. For example, codes 12, 12, 11
            // keep the first 12 and the 11.
            if (selectedCodes.add(info.getCode())) {
                tempDistinct.add(info);
            }
        }

        // sortedWith returns a new list in the order AppSortComparator(5) defines, so insertion
        // order is not kept past this point.
        List<HistoryInfo> distinctList = CollectionsKt.sortedWith(tempDistinct, new AppSortComparator(5));

        RecyclerView rv = findViewById(R.id.rv_history_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);

        HistoryAdapter adapter = new HistoryAdapter(appInfo, distinctList);
        rv.setAdapter(adapter);

        header.requestFocus();
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent ev) {
        // A true result means the event was consumed; otherwise the default handling runs.
        if (ViewUtils.handleVerticalScroll(ev, this.scrollContainer)) {
            return true;
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollContainer;
    }
}
