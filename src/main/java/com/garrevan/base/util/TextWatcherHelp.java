package com.garrevan.base.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher 的空实现, 使用者只覆盖需要的方法
 */
public class TextWatcherHelp implements TextWatcher {

    /**
     * All three callbacks are empty, so a subclass that overrides none of them ignores every edit.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
