/*
 * Receives an index posted by TextCycleTask and shows that entry on the owning VariableTextView,
 * taking the String array over resource ids when both are set; msg.what must be a valid index into
 * that array.
 */
package com.common.widgets;

import android.os.Handler;
import android.os.Message;

/**
 * 文字循环的Handler的子类
 */
class TextCycleHandler extends Handler {
    final VariableTextView owner;

    TextCycleHandler(VariableTextView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (owner.texts != null && owner.texts.length > 0) {
            owner.setText(owner.texts[msg.what]);
        } else if (owner.textIds != null && owner.textIds.length > 0)
            owner.setText(owner.textIds[msg.what]);

        owner.invalidate();
    }
}
