/*
 * Runs on the Timer's thread and posts indices 0, 1, … up to count − 1 to the owner's handler, one
 * every 800 ms, wrapping to 0. It rereads count on every pass and stops once owner.running turns
 * false.
 */
package com.common.widgets;

import java.util.TimerTask;

/**
 * 文字循环的TimerTask的子类
 */
class TextCycleTask extends TimerTask {
    final VariableTextView owner;

    TextCycleTask(VariableTextView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int i = 0;

        while (owner.running) {
            if (i >= owner.count)
                i = 0;
            owner.handler.sendEmptyMessage(i);
            i++;
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
