/*
 * Fragment that builds the store's menu screen: a header, four fixed top cards and one card per
 * category, each card wired to a deferred action. The app list is loaded once when the view is
 * created and shared by every card's action. Category filtering therefore happens at click time
 * against that snapshot. rootScroll is set during onCreateView and exposed through getRootScroll,
 * which throws if read earlier.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.CategoryActivity;
import com.dallera.wearstore.JsonUtils;
import com.dallera.wearstore.R;
import com.dallera.wearstore.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Triple;

public final class MenuFragment extends ScalableFragment {
    public NestedScrollView rootScroll;

    @Override
    public final NestedScrollView getRootScroll() {
        NestedScrollView nestedScrollView = this.rootScroll;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        // Reached only before onCreateView has assigned the field. The call always throws, so
        // throw null is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("rootScroll");
        throw null;
    }

    public final void addMenuCard(LinearLayout linearLayout, String str, int i, Function0 action) {
        // Inflated against the container to get layout params, but not attached yet (false).
        // addView below attaches it after scaling and wiring.
        View viewInflate = getLayoutInflater().inflate(R.layout.item_menu_card, linearLayout, false);
        ImageView imageView = (ImageView) viewInflate.findViewById(R.id.iv_menu_icon);
        ((TextView) viewInflate.findViewById(R.id.tv_menu_name)).setText(str);
        imageView.setImageResource(i);
        ViewUtils.scaleCardAsUnit(viewInflate, false);
        viewInflate.setOnClickListener(new DispatchClickListener(10, action));
        linearLayout.addView(viewInflate);
    }

    public final void openCategory(String str, List list) {
        Intent intent = new Intent(getContext(), CategoryActivity.class);
        intent.putExtra("title", str);
        // Copied into an ArrayList because Intent.putExtra has no List overload; the copy is
        // stored as a Serializable extra.
        intent.putExtra("list", new ArrayList(list));
        startActivity(intent);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View viewInflate = layoutInflater.inflate(R.layout.fragment_menu, viewGroup, false);
        this.rootScroll = (NestedScrollView) viewInflate.findViewById(R.id.menu_root_scroll);
        LinearLayout linearLayout = (LinearLayout) viewInflate.findViewById(R.id.menu_container);
        LinearLayout linearLayout2 = (LinearLayout) viewInflate.findViewById(R.id.container_top);
        LinearLayout linearLayout3 = (LinearLayout) viewInflate.findViewById(R.id.container_categories);
        View header = viewInflate.findViewById(R.id.menu_header);
        TextView textView = (TextView) viewInflate.findViewById(R.id.tv_mine_title);
        Intrinsics.checkNotNull(header);
        Intrinsics.checkNotNull(textView);
        ViewUtils.formatGreenHeader(header, textView);
        Intrinsics.checkNotNull(linearLayout);
        ViewUtils.applyRoundEdgePadding(linearLayout, 80);
        // Loaded once per view creation, and every card created below captures this same list.
        List<AppInfo> apps = JsonUtils.INSTANCE.loadAppsFromJson(requireContext(), true);
        Intrinsics.checkNotNull(linearLayout2);
        // AppListLoader kinds 0 and 1 back the two list cards, and MenuAction kinds 0 and 1 back
        // the other two.
        addMenuCard(linearLayout2, "最新上架", R.drawable.ic_new_releases, new AppListLoader(apps, this, 0));
        addMenuCard(linearLayout2, "最近更新", R.drawable.ic_update, new AppListLoader(apps, this, 1));
        addMenuCard(linearLayout2, "表盘专区", R.drawable.ic_watch, new MenuAction(this, 0));
        addMenuCard(linearLayout2, "综合服务", R.drawable.ic_rate_review, new MenuAction(this, 1));
        // Category name, icon and accent colour
        List<Triple> categories = Arrays.asList(new Triple("系统工具", Integer.valueOf(R.drawable.ic_build), "#64748b"), new Triple("效率办公", Integer.valueOf(R.drawable.ic_work), "#3b82f6"), new Triple("健康运动", Integer.valueOf(R.drawable.ic_fitness), "#ef4444"), new Triple("通讯社交", Integer.valueOf(R.drawable.ic_forum), "#10b981"), new Triple("影音娱乐", Integer.valueOf(R.drawable.ic_movie), "#8b5cf6"), new Triple("学习充电", Integer.valueOf(R.drawable.ic_school), "#f59e0b"), new Triple("生活服务", Integer.valueOf(R.drawable.ic_storefront), "#06b6d4"), new Triple("休闲游戏", Integer.valueOf(R.drawable.ic_esports), "#ec4899"));
        Intrinsics.checkNotNullExpressionValue(categories, "asList(...)");
        // Builds one card per triple in list order, eight in all. Each card gets a
        // CategoryFilterAction that captures that triple's name as the exact category to match.
        for (Triple trio : categories) {
            String str = (String) trio.getFirst();
            int iconRes = ((Integer) trio.getSecond()).intValue();
            Intrinsics.checkNotNull(linearLayout3);
            addMenuCard(linearLayout3, str, iconRes, new CategoryFilterAction(apps, this, str));
        }
        // Asks for focus on the header once the view tree is built, so initial focus starts at the
        // top of the menu.
        header.requestFocus();
        return viewInflate;
    }
}
