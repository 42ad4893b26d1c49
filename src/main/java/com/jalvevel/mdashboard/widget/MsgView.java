/*
 * Sets itself up as a numeric field capped at 4 characters and watches each text change. A change
 * that removes more characters than it adds reports deleteContent. Otherwise, reaching exactly 4
 * characters reports inputComplete. Without a listener, changes are ignored.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Input of a 4-digit verification code. The listener hears inputComplete once 4 digits are in and
 * deleteContent when a digit is removed.
 */
public class MsgView extends AppCompatEditText {
    private InputCompleteListener inputCompleteListener;

    public interface InputCompleteListener {
        void inputComplete();

        void deleteContent();
    }

    public MsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputCompleteListener == null) return;
                // Deletion is checked first. Replacing 4 digits with 1 (before 4, count 1) reports
                // deleteContent, not completion.
                if (before > count) {
                    inputCompleteListener.deleteContent();
                } else if (s.length() == 4) {
                    inputCompleteListener.inputComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    public String getInputContent() {
        return getText().toString();
    }
}
