/*
 * Fragment version of the page-scale check: it records the stored scale when its view is created
 * and, on resume, recreates the host activity if the stored value has changed since then.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public abstract class ScalableFragment extends Fragment {
    /**
     * -1 means not read yet, so onResume() does nothing until onViewCreated() has stored the scale.
     */
    public float scale = -1.0f;

    public abstract NestedScrollView getRootScroll();

    @Override
    public void onResume() {
        super.onResume();
        // isAdded guards requireContext, which throws when the fragment has no host.
        if (isAdded()) {
            float storedScale = requireContext().getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getFloat("user_page_scale", 1.0f);

            if (scale != -1.0f && scale != storedScale) {
                scale = storedScale;

                Activity hostActivity = getActivity();
                if (hostActivity != null) {
                    hostActivity.recreate();
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Final, so subclasses cannot skip recording the scale. The preference file and key must
        // match the ones the activity and the settings code use.
        scale = requireContext().getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getFloat("user_page_scale", 1.0f);
    }
}
