/*
 * Base activity that recreates itself when the stored page scale has changed while it was away,
 * and routes generic motion events to its scrollable root.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.internal.Intrinsics;
import com.dallera.wearstore.ViewUtils;

public abstract class ScalableActivity extends AppCompatActivity {
    public float scale = -1.0f;

    public abstract NestedScrollView getRootScroll();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storing the scale here gives onResume a value to compare with. For example, if Settings
        // saves 0.9 while this holds 1.0, the next resume recreates the activity once, and after
        // that the values match.
        scale = getSharedPreferences("store_prefs", MODE_PRIVATE).getFloat("user_page_scale", 1.0f);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        NestedScrollView rootView = getRootScroll();

        // Returns true only when the helper consumed the event; otherwise the default handling
        // runs.
        if (rootView == null || !ViewUtils.handleVerticalScroll(event, rootView)) {
            return super.onGenericMotionEvent(event);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("store_prefs", MODE_PRIVATE);
        float savedScale = preferences.getFloat("user_page_scale", 1.0f);

        if (scale == -1.0f) return;

        if (scale != savedScale) {
            scale = savedScale;
            recreate();
        }
    }
}
