/*
 * Click handler for the search screen's buttons. Mode 0 searches for the text in the input field,
 * and mode 1 starts the system speech recogniser through the activity's result launcher. Any other
 * mode opens LotteryActivity.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallera.wearstore.LotteryActivity;
import com.dallera.wearstore.SearchActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SearchClickListener implements View.OnClickListener {
    public final int mode;
    public final SearchActivity activity;

    public SearchClickListener(SearchActivity searchActivity, int i) {
        this.mode = i;
        this.activity = searchActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        SearchActivity searchActivity = this.activity;
        switch (i) {
            case 0:
                EditText editText = searchActivity.inputField;
                // inputField is late-initialised; an unset field throws, naming the property
                // etInput.
                if (editText != null) {
                    searchActivity.startSearch(editText.getText().toString());
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("etInput");
                    throw null;
                }
            case 1:
                try {
                    // Asks for free-form speech with a prompt for the search text; the recognised
                    // result comes back through resultLauncher's callback.
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    intent.putExtra("android.speech.extra.PROMPT", "请说出搜索内容");
                    searchActivity.resultLauncher.launch(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(searchActivity, "您的设备不支持语音输入", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                Intent intent2 = new Intent(searchActivity, LotteryActivity.class);
                searchActivity.startActivity(intent2);
                return;
        }
    }
}
