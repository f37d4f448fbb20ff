/*
 * Lists the downloaded packages that FileScanner finds in a RecyclerView, with a clear-all button,
 * or shows a text hint when it finds none. onCreate binds the views and styles the header and
 * button, then calls refreshList to build the list. onResume calls refreshList again, so files
 * that changed while the screen was away are shown. The hint TextView carries the "empty_hint"
 * tag, which lets each refresh find and remove the previous one.
 */
package com.dallera.wearstore;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.ui2.AppListAdapter;
import app.ui2.DispatchClickListener;
import app.ui2.ScalableActivity;

public final class DownloadedActivity extends ScalableActivity {
    public NestedScrollView scrollView;
    public RecyclerView recyclerView;
    public Button clearButton;
    public LinearLayout container;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);

        scrollView = findViewById(R.id.dl_root_scroll);
        container = findViewById(R.id.dl_container);
        View header = findViewById(R.id.dl_header);
        TextView title = findViewById(R.id.tv_dl_title);
        clearButton = findViewById(R.id.btn_dl_clear_all);

        // Tints the button's existing background drawable instead of replacing it, so the
        // drawable's shape is kept.
        clearButton.getBackground().setTint(Color.parseColor("#D32F2F"));
        clearButton.setTextColor(Color.WHITE);

        ViewUtils.formatGreenHeader(header, title);
        ViewUtils.applyRoundEdgePadding(container, 60);

        recyclerView = findViewById(R.id.rv_downloaded_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        clearButton.setOnClickListener(new DispatchClickListener(6, this));

        // Builds the list once here. onResume calls refreshList right after onCreate, so a first
        // launch scans twice.
        refreshList();
        header.requestFocus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return scrollView;
    }

    public final void refreshList() {
        List<DownloadedPackage> files = FileScanner.INSTANCE.getDownloadedApps(this);
        
        // Removing any old hint first keeps repeated refreshes from stacking hints, and leaves
        // none behind once files appear.
        View existingHint = this.container.findViewWithTag("empty_hint");
        if (existingHint != null) container.removeView(existingHint);

        if (files.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.clearButton.setVisibility(View.GONE);

            // The hint is built in code and appended at the end of the container. Its tag is what
            // lets the next refresh locate it.
            TextView emptyHint = new TextView(this);
            emptyHint.setTag("empty_hint");
            emptyHint.setText(getString(R.string.label_no_downloaded_files));
            emptyHint.setTextColor(0xFF8E918F);
            emptyHint.setTextSize(14);
            emptyHint.setGravity(Gravity.CENTER);
            // Converts 18dp to pixels; for example, density 2.0 gives 36 px of top padding.
            emptyHint.setPadding(0, (int) (18 * getResources().getDisplayMetrics().density), 0, 0);
            this.container.addView(emptyHint);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.clearButton.setVisibility(View.VISIBLE);

            // Each refresh sets a new adapter, which replaces the old list with the latest scan
            // result.
            this.recyclerView
            .setAdapter(new AppListAdapter(files, 3));
        }
    }
}
