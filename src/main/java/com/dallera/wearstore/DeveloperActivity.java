/*
 * Developer page: shows the author_name from the intent on a card and lists that author's apps in
 * a two-column grid. If the extra is missing, a fallback name is used both for display and for
 * matching.
 */
package com.dallera.wearstore;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ui2.AppListAdapter;
import app.ui2.ScalableActivity;

public final class DeveloperActivity extends ScalableActivity {
    public NestedScrollView scrollView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        this.scrollView = findViewById(R.id.dev_root_scroll);

        LinearLayout container = findViewById(R.id.dev_container);
        View header = findViewById(R.id.dev_header);
        TextView titleView = findViewById(R.id.tv_dev_title);
        TextView devNameOnCard = findViewById(R.id.tv_dev_name_on_card);
        ImageView arrowIcon = findViewById(R.id.iv_dev_arrow);

        ViewUtils.formatGreenHeader(header, titleView);
        ViewUtils.applyRoundEdgePadding(container, 85);

        String stringExtra = getIntent().getStringExtra("author_name");
        if (stringExtra == null) {
            stringExtra = "未知开发者";
        }
        devNameOnCard.setText(stringExtra);

        Iterable allApps = JsonUtils.INSTANCE.loadAppsFromJson(this, false);
        ArrayList filteredList = new ArrayList();
        for (Object o : allApps) {
            AppInfo appInfo = (AppInfo) o;
            // A mod author takes the credit over the developer. An app by developer A with mod
            // author B is listed under B only, and it is listed under A only when its mod author
            // is empty.
            if ((stringExtra.equals(appInfo.getDeveloper()) && appInfo.getModAuthor().length() == 0) || stringExtra.equals(appInfo.getModAuthor())) {
                filteredList.add(o);
            }
        }

        RecyclerView rv = findViewById(R.id.rv_dev_list);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        // The list is built once here and is not refreshed while the screen stays open.
        rv.setAdapter(new AppListAdapter(filteredList, 1));
        header.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}
