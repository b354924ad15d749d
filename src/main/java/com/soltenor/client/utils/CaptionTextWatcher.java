/*
 * Text watcher attached to an input field that copies the field's whole current text into a
 * separate caption view on every change; only onTextChanged does anything.
 */
package com.soltenor.client.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Mirrors the text typed in a field into a caption view.
 */
public class CaptionTextWatcher implements TextWatcher {
    private TextView captionView;

    public CaptionTextWatcher(TextView captionView) {
        this.captionView = captionView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the full text after the change, not just the edited range, so the caption always
        // matches the field exactly.
        captionView.setText(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
