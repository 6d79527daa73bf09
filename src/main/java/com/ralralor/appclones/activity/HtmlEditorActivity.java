/*
 * Edits rich text in a KnifeText view, loaded from the "html" intent extra under the "title"
 * extra. On back or toolbar navigation it returns the edited HTML as the "html" result extra.
 * Toolbar undo and redo, the style buttons, the link dialog and the clear button all act on the
 * editor. SelectionRestorer snapshots the selection before an operation and posts its restoration
 * afterwards. updateButtonStates reschedules itself every 500 ms on the activity's handler until
 * onDestroy removes its callbacks.
 */
package com.ralralor.appclones.activity;

import app.base.core.util.Logger;
import app.base.core.ui.LinkInputDialogBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.ralralor.appclones.R;

import helpers.widget.EditTextDialogBuilder;

import io.github.mthli.knife.KnifeText;

public class HtmlEditorActivity extends AppCompatActivity {
    public static final String TAG = HtmlEditorActivity.class.getSimpleName();

    public KnifeText editor;
    public View boldButton;
    public View italicButton;
    public View underlineButton;
    public View linkButton;
    /**
     * Drives the repeating updateButtonStates loop; SelectionRestorer posts through its own
     * handlers, which onDestroy does not clear.
     */
    public final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        try {
            // Drops the input method's pending composing span before the text is turned into HTML.
            editor.clearComposingText();
        }
        catch (Exception ex) {}
        // -1 is Activity.RESULT_OK, so leaving always reports success with the current HTML,
        // changed or not.
        setResult(-1, new Intent() {
            {
                this.putExtra("html", editor.toHtml());
            }
        });
        finish();
    }

    @Override
    public void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_html_editor);
        final Intent intent = getIntent();
        final String stringExtra = intent.getStringExtra("title");
        final String stringExtra2 = intent.getStringExtra("html");
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(stringExtra);
        // The navigation icon takes the same path as the back button, so it also returns the HTML.
        toolbar.setNavigationOnClickListener(view -> this.onBackPressed());
        getMenuInflater().inflate(R.menu.menu_html_editor, toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                default: {
                    return false;
                }
                case R.id.undo: {
                    // The selection is captured before undo and put back after it, since undo and
                    // redo replace text under the cursor.
                    final SelectionRestorer selectionRestorer = new SelectionRestorer(editor);
                    editor.undo();
                    selectionRestorer.restoreSelection();
                    return true;
                }
                case R.id.redo: {
                    final SelectionRestorer selectionRestorer2 = new SelectionRestorer(editor);
                    editor.redo();
                    selectionRestorer2.restoreSelection();
                    return true;
                }
            }
        });
        (editor = (KnifeText)findViewById(R.id.editor)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Returning true from create and prepare keeps the standard selection menu, and false from
        // item clicks leaves each action to default handling. The selection is captured on each
        // prepare, so the latest one wins, and is restored when the mode closes.
        editor.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public SelectionRestorer selectionRestorer;

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode actionMode) {
                if (this.selectionRestorer != null) {
                    this.selectionRestorer.restoreSelection();
                }
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
                this.selectionRestorer = new SelectionRestorer(editor);
                return true;
            }
        });
        // Without an "html" extra the editor starts empty; otherwise the cursor is placed after
        // the loaded text.
        if (stringExtra2 != null) {
            editor.fromHtml(stringExtra2);
            final Editable text = editor.getText();
            try {
                Selection.setSelection(text, text.length(), text.length());
            }
            catch (Exception ex) {}
        }
        boldButton = this.findViewById(R.id.bold);
        // Each style button toggles based on the selection: if it already holds the style, as with
        // bold text, the call removes it; otherwise it adds it.
        boldButton.setOnClickListener(view -> editor.bold(!editor.contains(KnifeText.FORMAT_BOLD)));
        (italicButton = this.findViewById(R.id.italic)).setOnClickListener(view -> editor.italic(!editor.contains(KnifeText.FORMAT_ITALIC)));
        (underlineButton = this.findViewById(R.id.underline)).setOnClickListener(view -> editor.underline(!editor.contains(KnifeText.FORMAT_UNDERLINED)));
        (this.linkButton = this.findViewById(R.id.link)).setOnClickListener(view -> {
            final EditTextDialogBuilder alertDialog = new LinkInputDialogBuilder(this, this);
            alertDialog.setTitle(this.getString(R.string.insert_link)).setPositiveButton(android.R.string.ok, (di, i) -> {
                String string = alertDialog.getInputText().toString().trim();
                if (!TextUtils.isEmpty(string)) {
                    if (!string.startsWith("http")) {
                        string = "http://" + string;
                    }
                    // The link covers the current selection range; with a collapsed cursor start
                    // and end are equal.
                    int selectionStart = editor.getSelectionStart();
                    int selectionEnd = editor.getSelectionEnd();
                    editor.link(string, selectionStart, selectionEnd);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        });
        this.findViewById(R.id.bullet).setOnClickListener(view -> editor.bullet(!editor.contains(KnifeText.FORMAT_BULLET)));
        this.findViewById(R.id.quote).setOnClickListener(view -> editor.quote(!editor.contains(KnifeText.FORMAT_QUOTE)));
        this.findViewById(R.id.clear).setOnClickListener(view -> {
            final SelectionRestorer selectionRestorer = new SelectionRestorer(editor);
            final Editable text2 = editor.getText();
            // After clearing, the text-change hooks are called by hand with an empty range, then
            // with the text plus a marker, and the saved selection is posted back.
            editor.clearFormats();
            editor.beforeTextChanged(text2, 0, 0, 0);
            try {
                // A zero-width space is appended so the editor treats the text as changed.
                editor.afterTextChanged(new SpannableStringBuilder(TextUtils.concat(text2, "\u200b")));
            }
            catch (Exception ex2) {
                Logger.error(HtmlEditorActivity.TAG, ex2);
            }
            selectionRestorer.restoreSelection();
        });
        // Starts the 500 ms button-state loop.
        this.updateButtonStates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    public final void updateButtonStates() {
        try {
            // Bold, italic, underline and link need a selection and sit at half alpha without one;
            // bullet, quote and clear stay enabled. Errors are ignored, and the next check is
            // still scheduled.
            final boolean selection = editor.hasSelection();
            boldButton.setEnabled(selection);
            boldButton.setAlpha((float)(selection ? 1 : 0.5));
            italicButton.setEnabled(selection);
            italicButton.setAlpha((float)(selection ? 1 : 0.5));
            underlineButton.setEnabled(selection);
            underlineButton.setAlpha((float)(selection ? 1 : 0.5));
            this.linkButton.setEnabled(selection);
            this.linkButton.setAlpha((float)(selection ? 1 : 0.5));
        }
        catch (Exception ex) {}
        this.handler.postDelayed(() -> updateButtonStates(), 500L);
    }

    /**
     * Holds start and end positions taken at construction. restoreSelection posts setSelection to
     * the handler, so the edit the caller makes right after the snapshot finishes first.
     */
    public static class SelectionRestorer
    {
        public final Handler handler;
        public EditText editText;
        public int selectionStart;
        public int selectionEnd;

        public SelectionRestorer(final EditText editText) {
            // Uses the constructing thread's looper, so instances are created on the UI thread
            // where the editor lives.
            this.handler = new Handler();
            try {
                this.editText = editText;
                this.selectionStart = Selection.getSelectionStart(editText.getText());
                this.selectionEnd = Selection.getSelectionEnd(editText.getText());
            }
            catch (Exception ex) {}
        }

        public void restoreSelection() {
            this.handler.post(() -> {
                try {
                    // If the text became shorter than the stored positions, or no selection was
                    // captured, setSelection throws and the selection is left as it is.
                    Selection.setSelection(editText.getText(), selectionStart, selectionEnd);
                }
                catch (Exception ex) {}
            });
        }
    }
}
