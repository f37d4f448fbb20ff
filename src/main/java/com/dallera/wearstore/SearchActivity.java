/*
 * Takes a search query either as typed text or as the first voice result and hands it to
 * startSearch, which opens the results screen. Voice results come back through resultLauncher,
 * which is registered as a field so the registration happens before the activity starts.
 */
package com.dallera.wearstore;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;
import app.ui2.SearchClickListener;
import app.ui2.SearchEditorActionListener;
import app.ui2.ViewSizeRunnable;

/**
 * Search input: typed text (IME search action or the search button), voice input, and the
 * lottery button.
 */
public final class SearchActivity extends ScalableActivity {
    public NestedScrollView scrollView;
    public EditText inputField;
    public final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // A cancelled recognition, or a result without data, changes nothing.
                if (result.getResultCode() != RESULT_OK || data == null) {
                    return;
                }
                ArrayList<String> spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition result is used; it is put in the field and searched
                // at once.
                if (spoken != null && !spoken.isEmpty()) {
                    this.inputField.setText(spoken.get(0));
                    startSearch(spoken.get(0));
                }
            });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.scrollView = findViewById(R.id.search_root_scroll);
        LinearLayout container = findViewById(R.id.search_container);
        container.post(new ScreenPaddingRunnable(container, 60, false));
        this.inputField = findViewById(R.id.et_search_input);
        this.inputField.setOnEditorActionListener(new SearchEditorActionListener(this));
        findViewById(R.id.btn_search_go).setOnClickListener(new SearchClickListener(this, 0));
        findViewById(R.id.btn_search_voice).setOnClickListener(new SearchClickListener(this, 1));
        findViewById(R.id.btn_search_lottery).setOnClickListener(new SearchClickListener(this, 2));
        // The field takes focus first, so typing can start without moving focus.
        this.inputField.requestFocus();
        this.inputField.post(new ViewSizeRunnable(this.inputField, 1));
    }

    public final void startSearch(String query) {
        // Whitespace-only input, such as three spaces, counts as empty and shows a toast; a
        // non-empty query is passed on untrimmed, so " cats " arrives with its spaces.
        if (query.trim().isEmpty()) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}
