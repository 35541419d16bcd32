/*
 * A SeekBar that keeps the thumb drawable passed to setThumb so it can compute, in pixels, where
 * the thumb sits for the current progress, both its left position and its center. Both getters
 * throw NullPointerException until setThumb has been called with a non-null drawable.
 */
package com.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 媒体进度条有关的计算，必须设置滑块
 */
public class MediaSeekbar extends SeekBar {

    public MediaSeekbar(Context context) {
        super(context);
    }

    // No initializer: the super constructor's setThumb sets it before field initializers run.
    private Drawable thumb;

    public MediaSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 获取当前滑块的中心点坐标值
     *
     * @return 滑块中心的x坐标
     */
    public int getCurrentThumbCenterX() {
        // Returns the left edge of the thumb plus half its width, measured from the left padding.
        int positionX;
        int trackWidth;
        float xPercent = 0;
        int thumbWidth = 0;
        int max = this.getMax();
        int progress = this.getProgress();

        // A max of zero or less leaves xPercent at 0, so the thumb is taken to be at the start.
        if (max > 0) {
            xPercent = (float) progress / max;
        }
        trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
        } else {
            // Only thumbs passed through setThumb are tracked.
            throw new NullPointerException("SeekBar图标为空，请使用setThumb接口设置图标");
        }

        // The thumb's travel is the track width minus the thumb width plus twice the thumb offset.
        // With a 500 px view, 20 px padding each side, a 40 px thumb and offset 20, the travel is
        // 460. Progress 50 of 100 then gives 230, and adding half the thumb gives a center of 250.
        positionX = (int) (xPercent * (trackWidth - thumbWidth + 2 * this.getThumbOffset()));
        positionX += thumbWidth / 2;
        return positionX;
    }

    /**
     * 获取当前x坐标位置
     *
     * @return 滑块的x坐标
     */
    public int getCurrentThumbX() {
        int positionX;
        int trackWidth;
        float xPercent = 0;
        int thumbWidth = 0;
        int max = this.getMax();
        int progress = this.getProgress();

        if (max > 0) {
            xPercent = (float) progress / max;
        }
        trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
        } else {
            throw new NullPointerException("SeekBar图标为空，请使用setThumb接口设置图标");
        }

        // Uses the same travel formula without adding half the thumb width; with the numbers above
        // this gives 230.
        positionX = (int) (xPercent * (trackWidth - thumbWidth + 2 * this.getThumbOffset()));
        return positionX;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Calls super first, then records the drawable the getters measure.
        super.setThumb(thumb);
        this.thumb = thumb;
    }

}
