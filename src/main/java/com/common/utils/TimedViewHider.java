/*
 * Hides a set of views a fixed time after they are shown, acting both as the Handler that
 * schedules the delay and as the Runnable it runs. start makes the views visible and posts itself
 * with a five-second delay. pause cancels the pending hide, and resume restarts the full delay.
 * run hides every view, playing the optional animation on each first.
 */
package com.common.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class TimedViewHider extends Handler implements Runnable {

    private int delay = 0;
    /**
     * Raw list of View objects; addViews skips nulls but keeps duplicates.
     */
    private List views;
    private Animation animation;

    public TimedViewHider() {
        this.delay = 5 * 1000;
        views = new ArrayList();
    }

    public void start() {
        showViews();
        this.postDelayed(this, delay);
    }

    public void setAnimation(Animation animation) {
        if (animation != null) {
            this.animation = animation;
        }
    }

    public void addViews(View... views) {
        if (views != null && views.length > 0) {
            for (View v : views) {
                if (v != null) {
                    this.views.add(v);
                }
            }
        }
    }

    public void showViews() {
        // Cancels any pending hide, so views shown this way stay visible until start or resume
        // posts the hide again.
        this.removeCallbacks(this);
        if (animation != null) {
            // Reset so the animation replays from its beginning on the next hide.
            animation.reset();
        }
        for (Object o : views) {
            View v = (View) o;
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Stops the countdown to hiding, e.g. while the player buffers. */
    public void pause() {
        this.removeCallbacks(this);
    }

    /** Starts the countdown to hiding again. */
    public void resume() {
        // Removing first leaves only one hide pending and restarts the countdown from the full
        // delay.
        pause();
        this.postDelayed(this, delay);
    }

    /**
     * Hides at once with no animation and leaves any pending hide posted.
     */
    public void hideViews() {
        if (!views.isEmpty()) {
            for (Object o : views) {
                View v = (View) o;
                if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    @Override
    public void run() {
        if (!views.isEmpty()) {
            for (Object o : views) {
                View v = (View) o;
                if (v != null) {
                    // Views fade out when an animation is set; with none they are hidden at once.
                    if (animation != null) {
                        v.setAnimation(animation);
                        v.startAnimation(animation);
                    }
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
