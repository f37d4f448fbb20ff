/*
 * Shows the apps passed in through the launching intent's "update_list" extra, below a styled
 * header inside a scroll container. onCreate builds the screen once. It shows a centred text
 * message when the list is missing or empty, and a vertical RecyclerView list otherwise. It then
 * puts focus on the header and posts a DispatchTask to the scroll container. The header and
 * scrollContainer fields are set only in onCreate, and onResume and getRootScroll read them again,
 * so both rely on onCreate having run first.
 */
package com.dallera.wearstore;

import app.tasks.DispatchTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.ui2.AppListAdapter;
import app.ui2.ScalableActivity;

import kotlin.jvm.internal.Intrinsics;

public final class UpdatesActivity extends ScalableActivity {
    /**
     * Assigned from the layout in onCreate; onResume skips its focus request while this is still
     * null instead of throwing.
     */
    public View header;
    /**
     * Assigned in onCreate and handed out by getRootScroll.
     */
    public NestedScrollView scrollContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        View view;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);
        this.scrollContainer = (NestedScrollView) findViewById(R.id.updates_root_scroll);
        this.header = findViewById(R.id.updates_header);
        TextView tvTitle = (TextView) findViewById(R.id.tv_updates_title_text);
        LinearLayout container = (LinearLayout) findViewById(R.id.updates_container);
        View view2 = this.header;
        // A layout without the header view ends onCreate here with an uninitialized-property
        // exception, before any list is built.
        if (view2 != null) {
            Intrinsics.checkNotNull(tvTitle);
            ViewUtils.formatGreenHeader(view2, tvTitle);
            Intrinsics.checkNotNull(container);
            ViewUtils.applyRoundEdgePadding(container, 60);
            // Any extra that is not an ArrayList, including a missing one, becomes an empty list,
            // so the screen shows the message instead of failing on a cast; element types are not
            // checked until the adapter uses them.
            Serializable serializableExtra = getIntent().getSerializableExtra("update_list");
            ArrayList arrayList = serializableExtra instanceof ArrayList ? (ArrayList) serializableExtra : null;
            if (arrayList == null) {
                arrayList = new ArrayList();
            }
            RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_updates_list);
            // Empty case: the message view is appended to the container and the RecyclerView is
            // set to GONE so it takes no space.
            if (arrayList.isEmpty()) {
                TextView emptyText = new TextView(this);
                emptyText.setText("\u6240\u6709\u5e94\u7528\u5df2\u662f\u6700\u65b0\u7248\u672c");
                emptyText.setTextColor(-7433841);
                emptyText.setGravity(Gravity.CENTER);
                emptyText.setPadding(0, 50, 0, 0);
                container.addView(emptyText);
                rvList.setVisibility(View.GONE);
            } else {
                rvList.setLayoutManager(new LinearLayoutManager(this));
                rvList.setAdapter(new AppListAdapter((List<? extends AppInfo>) arrayList, 4));
            }
            view = this.header;
            if (view != null) {
                // Focus goes to the header before the task is posted; post queues the task to run
                // on the UI thread after onCreate returns.
                view.requestFocus();
                NestedScrollView nestedScrollView = this.scrollContainer;
                if (nestedScrollView != null) {
                    nestedScrollView.post(new DispatchTask(15, this));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("scrollContainer");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("header");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("header");
            throw null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Focus returns to the header each time the activity resumes, not only on the first start.
        View view = this.header;
        if (view != null) {
            if (view != null) {
                view.requestFocus();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("header");
                throw null;
            }
        }
    }

    @Override
    public final NestedScrollView getRootScroll() {
        NestedScrollView nestedScrollView = this.scrollContainer;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scrollContainer");
        throw null;
    }
}
