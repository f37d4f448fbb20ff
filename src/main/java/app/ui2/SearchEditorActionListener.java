/*
 * Starts a search when the keyboard's search action is pressed, using the same input field and
 * startSearch as the search button.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallera.wearstore.SearchActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchActivity activity;

    public SearchEditorActionListener(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 3 is the search IME action
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchActivity searchActivity = this.activity;
            EditText editText = searchActivity.inputField;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etInput");
                throw null;
            }
            searchActivity.startSearch(editText.getText().toString());
            // Returning true consumes the search action; every other action returns false so the
            // default handling still runs.
            return true;
        }
        return false;
    }
}
