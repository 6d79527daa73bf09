/*
 * Builds the dialog that edits one preference value and its type. createEditText fills the field
 * with the current value and sets its keyboard for the type. It attaches a ValueTextWatcher to the
 * text and a SpinnerItemListener to the type spinner, and both call isValidValue to enable or
 * disable the OK button held in okButtonRef. addExtraViews puts the spinner into the dialog
 * layout.
 */
package com.ralralor.appclones.activity;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import helpers.ViewUtils;
import helpers.widget.EditTextDialogBuilder;

import java.util.concurrent.atomic.AtomicReference;

public class PreferenceEditDialog extends EditTextDialogBuilder {

    public final String type;
    public final String value;
    /**
     * Empty until the caller stores the OK button after show(); until then both listeners skip
     * validation.
     */
    public final AtomicReference okButtonRef;
    public final Spinner spinner;

    public PreferenceEditDialog(PreferencesEditorActivity activity, Context context, String type, String value, AtomicReference okButtonRef, Spinner spinner) {
        super(context);
        this.type = type;
        this.value = value;
        this.okButtonRef = okButtonRef;
        this.spinner = spinner;
    }

    @Override
    public EditText createEditText() {
        // Stored in the inherited editText field so applyInputType and the listeners can reach it
        // later.
        this.editText = super.createEditText();
        this.editText.setHint(com.ralralor.appclones.R.string.value);
        this.editText.setVerticalScrollBarEnabled(true);
        applyInputType(this.type);
        this.editText.setText(this.value);
        // The watcher is added after setText, so filling in the starting value triggers no
        // validation.
        this.editText.addTextChangedListener(new ValueTextWatcher(this));
        this.spinner.setOnItemSelectedListener(new SpinnerItemListener(this));
        return this.editText;
    }

    /**
     * Boolean gets single-line text without suggestions. String, "String set" and any other type
     * get multi-line text without suggestions.
     */
    public final void applyInputType(String type) {
        if (!"Integer".equals(type) && !"Long".equals(type)) {
            if ("Float".equals(type)) {
                // Float allows a decimal number, Integer and Long allow plain digits, and every
                // other type is free text.
                this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                if ("Boolean".equals(type)) {
                    this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            }
        } else {
            this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Validity is tested by parsing. Example: Integer accepts "42" but rejects "4.2" and
     * "9999999999", which only Long accepts. Empty text fails every numeric type. Boolean accepts
     * only lowercase "true" or "false". Any other type accepts everything. Parse exceptions,
     * including those from null, are caught and give false.
     */
    public final boolean isValidValue(String value, String type) {
        boolean result = false;
        try {
            if ("Integer".equals(type)) {
                Integer.parseInt(value);
                return true;
            } else {
                if ("Long".equals(type)) {
                    Long.parseLong(value);
                    return true;
                } else {
                    if ("Float".equals(type)) {
                        Float.parseFloat(value);
                        return true;
                    } else {
                        if ("Boolean".equals(type)) {
                            if ("true".equals(value) || "false".equals(value)) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void addExtraViews(LinearLayout layout) {
        layout.addView(this.spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The negative left and right margins widen the spinner by 4 on each side beyond the
        // layout's content edges.
        ViewUtils.setMarginBottom(this.spinner, 4.0F);
        ViewUtils.setMarginLeft(this.spinner, -4.0F);
        ViewUtils.setMarginRight(this.spinner, -4.0F);
    }
}
