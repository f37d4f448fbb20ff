package app.ui2;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.w_2;

import intrinsics.NullChecks;

public abstract class ScalableFragment extends Fragment {
    /**
     * -1 means not read yet, so u() does nothing until y() has stored the scale.
     */
    public float scale = -1.0f;

    public abstract NestedScrollView getRootScroll();

    @Override
    public void u() {
        this.C = true;
        if (l()) {
            float storedScale = B().getSharedPreferences("store_prefs", 0).getFloat("user_page_scale", 1.0f);

            // When the stored scale differs, the host activity, if one is reachable, is recreated
            // so the new scale applies.
            if (scale != -1.0f && scale != storedScale) {
                scale = storedScale;

                w_2 fragmentManager = this.s;
                Activity hostActivity = fragmentManager == null ? null : (Activity) fragmentManager.g;
                if (hostActivity != null) {
                    hostActivity.recreate();
                }
            }
        }
    }

    @Override
    public final void y(View view) {
        NullChecks.checkNotNullParameter(view, "view");
        scale = B().getSharedPreferences("store_prefs", 0).getFloat("user_page_scale", 1.0f);
    }
}
