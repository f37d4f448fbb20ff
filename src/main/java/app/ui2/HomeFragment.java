/*
 * Builds the home page: it inflates the layout, pads the content for round or square screens, and
 * fills a list with up to 15 apps picked at random from the catalog loaded from JSON. The search
 * button and the update banner each get a NavigationClickListener, told apart by 0 and 1. On every
 * resume it posts a delayed DispatchTask and starts an update check on the IO dispatcher within
 * the view's lifecycle scope. onResume and getRootScroll read view fields that onCreateView
 * assigns, so onCreateView must run first.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallera.wearstore.AppInfo;
import com.dallera.wearstore.JsonUtils;
import com.dallera.wearstore.R;

import java.util.Collections;
import java.util.List;

import app.tasks.DispatchTask;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class HomeFragment extends ScalableFragment {
    /**
     * Assigned in onCreateView. Each read checks for null and throws
     * UninitializedPropertyAccessException, so these fields cannot be used before the view exists.
     */
    public NestedScrollView rootScroll;
    public ImageView btnSearch;
    public View updateBanner;

    @Override
    public NestedScrollView getRootScroll() {
        // Fails if called before onCreateView has assigned rootScroll.
        NestedScrollView nestedScrollView = this.rootScroll;
        if (nestedScrollView != null) {
            return nestedScrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootScroll");
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View inflate = inflater.inflate(R.layout.fragment_home, container, false);
        this.rootScroll = inflate.findViewById(R.id.home_root_scroll);
        LinearLayout mainContent = inflate.findViewById(R.id.home_container);
        RecyclerView rvAppList = inflate.findViewById(R.id.rv_app_list);
        this.btnSearch = inflate.findViewById(R.id.btn_search);
        this.updateBanner = inflate.findViewById(R.id.layout_update_banner);
        Intrinsics.checkNotNull(mainContent);
        // Posting defers the padding to a later pass of the main message loop, after onCreateView
        // has returned. 60 is the bottom padding in dp used on round screens, and false keeps the
        // top padding.
        mainContent.post(new ScreenPaddingRunnable(mainContent, 60, false));
        rvAppList.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvAppList.setHasFixedSize(true);
        Context context = requireContext();
        final List<AppInfo> originalList = JsonUtils.INSTANCE.loadAppsFromJson(context, true);
        // The loaded list is copied before shuffling, so the original is not reordered. take
        // returns every item when there are fewer than 15, and an empty list when none load. Each
        // view creation makes a new random selection.
        final List<AppInfo> mutableList = CollectionsKt.toMutableList(originalList);
        Collections.shuffle(mutableList);
        final List<AppInfo> randomList = CollectionsKt.take(mutableList, 15);
        AppListAdapter listAdapter = new AppListAdapter(randomList);
        rvAppList.setAdapter(listAdapter);
        ImageView imageView2 = this.btnSearch;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSearch");
            throw null;
        }
        imageView2.setOnClickListener(new NavigationClickListener(this, 0));
        View view = this.updateBanner;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("updateBanner");
            throw null;
        }
        view.setOnClickListener(new NavigationClickListener(this, 1));
        mainContent.requestFocus();
        return inflate;
    }

    @Override
    public void onResume() {
        // super.onResume() runs the page-scale check before anything here is scheduled.
        super.onResume();
        ImageView imageView = this.btnSearch;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSearch");
            throw null;
        }
        // Runs 100 ms later on the main thread, through the button's handler.
        imageView.postDelayed(new DispatchTask(13, this), 100);
        View cardUpdate = this.updateBanner;
        if (cardUpdate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("updateBanner");
            throw null;
        }

        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        if (viewLifecycleOwner != null) {
            LifecycleCoroutineScope coroutineScope = LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner);

            UpdateCheckCoroutine updateCheckBlock = new UpdateCheckCoroutine(this, cardUpdate);

            // The lambda adapts UpdateCheckCoroutine to a suspend block. Because the scope belongs
            // to the view's lifecycle, the check is cancelled when the view is destroyed, and each
            // resume launches a new check.
            BuildersKt.launch(coroutineScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, cont) -> updateCheckBlock.invoke(cont));
        } else {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
    }
}
