/*
 * A TextView that either cycles through a list of texts or shows one fixed text. setShowTexts
 * stores the list and starts a TextCycleTask on a Timer thread. That task posts an index every 800
 * ms to a TextCycleHandler, which sets the text on the thread where the handler was created. The
 * package-private fields are the state those two helpers read. setStateText ends the loop and
 * shows a single text.
 */
package com.common.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class VariableTextView extends TextView {
    private Timer timer;
    private TimerTask timerTask;
    Handler handler;
    int[] textIds;
    /**
     * Number of entries in the latest array set; the task wraps its index at this value.
     */
    int count = 0;
    String[] texts;
    /**
     * Loop flag read by the task on the timer thread; clearing it ends the loop at its next check.
     */
    boolean running = false;

    public VariableTextView(Context context) {
        super(context);
    }

    public VariableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VariableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Turns ellipsizing off so each text is shown without a truncation mark.
        this.setEllipsize(null);
        if (handler == null) {
            handler = new TextCycleHandler(this);
        }
    }

    /**
     * Starts the task on its own timer thread; the task only loops while running is true.
     */
    private void startCycling() {
        // Does nothing while already cycling, so a second setShowTexts only swaps the arrays and
        // count that the running task and handler read; it also needs the handler created in init.
        if (!running && handler != null) {
            running = true;
            timer = new Timer();
            timerTask = new TextCycleTask(this);
            // Scheduled once with no delay; the task's own loop does the repeating.
            timer.schedule(timerTask, 0);
        }
    }

    /**
     * Clearing running is what ends the loop, because TimerTask.cancel does not interrupt a task
     * that is already executing.
     */
    private void stopCycling() {
        running = false;
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        if (handler != null) {
            handler = null;
        }
    }

    /**
     * 设置循环显示的文字
     *
     * @param textIds 文字资源id
     */
    public void setShowTexts(int[] textIds) {
        this.textIds = textIds;
        count = textIds.length;
        startCycling();
    }


    /**
     * 设置循环显示的文字
     *
     * @param texts 文字
     */
    public void setShowTexts(String[] texts) {
        this.texts = texts;
        count = texts.length;
        startCycling();
    }


    /**
     * 设置要显示的静止的状态
     *
     * @param id 文字资源id
     */
    public void setStateText(int id) {
        stopCycling();
        this.setText(id);
        this.invalidate();
    }

    /**
     * 设置要显示的静止的状态
     *
     * @param text 文字
     */
    public void setStateText(String text) {
        stopCycling();
        this.setText(text);
        this.invalidate();
    }
}
