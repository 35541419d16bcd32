/*
 * Draws audio levels as a row of vertical bars. updateWaveform turns a byte array into bar heights
 * and requests a redraw. onDraw then paints each bar as the bottom slice of one image, with a
 * slice of a cover image over it. init loads both images and the bar spacing, and release recycles
 * them. Drawing is skipped until data has arrived and while either image is missing.
 */
package com.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.changhong.dmr.R;

/**
 * 音频可视化的View
 */
public class VisualizerView extends View {

    private byte[] waveform;
    private int[] magnitudes;

    private int barCount;

    private Paint paint = new Paint();

    private Bitmap barBitmap;
    private Bitmap coverBitmap;

    private Rect bounds = new Rect();

    private int margin = 0; //条之间的间距

    float[] points = null;

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Public and safe to call again: bitmaps are decoded only when null, so calling it after
     * release reloads them. magnitudes is reset to 22 zeros, which updateWaveform later replaces
     * with an array of its own size.
     */
    public void init() {
        waveform = null;

        barCount = 22;
        magnitudes = new int[barCount];
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));

        if(barBitmap == null) {
            barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar);
        }
        if(coverBitmap == null) {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_play_pinpu_cover);
        }
        margin = getResources().getDimensionPixelSize(R.dimen.visualizer_margin);
    }

    /**
     * Expects at least two bytes and sizes magnitudes to half the input length plus one. Each
     * entry i from 1 on takes the bytes at 2i and 2i+1 as two components and stores their
     * magnitude plus 10.
     */
    public void updateWaveform(byte[] waveform) {
        this.waveform = waveform;

        magnitudes = new int[waveform.length / 2 + 1];
        // Entry 0 uses only the magnitude of the second byte.
        magnitudes[0] = (byte) Math.abs(waveform[1]);

        int index = 2;

        // The loop stops before i reaches half the length, so the final entry of magnitudes is
        // left at 0.
        for (int i = 1; i < waveform.length / 2; ++i) {
            if (i < 16) {
                magnitudes[i] = (int) (Math.round(Math.sqrt(waveform[index] * waveform[index] +
                        waveform[index + 1] * waveform[index + 1])) + 10);
            } else {
                // From entry 16 on, the magnitude is boosted by 8 times the square root of index /
                // 16 in integer division. Entry 20 with the pair (3, 4) gives 5 x 8 x sqrt(2) ≈
                // 56.6, which rounds to 57 and adds 10 for 67; entry 5 with the same pair gives
                // just 15.
                magnitudes[i] = (int) (Math.round(Math.sqrt(waveform[index] * waveform[index] +
                        waveform[index + 1] * waveform[index + 1]) * Math.sqrt(index / 16) * 8) + 10);
            }
            // Bar heights are capped at the bar bitmap's height while it is loaded (release drops it).
            if (barBitmap != null && magnitudes[i] > barBitmap.getHeight()) {
                magnitudes[i] = barBitmap.getHeight();
            }

            index += 2;
        }

        invalidate();
    }

    /**
     * Drawing stops after this until init loads the images again.
     */
    public void release() {
        if(barBitmap != null && !barBitmap.isRecycled()) {
            barBitmap.recycle();
            barBitmap = null;
        }
        if(coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
    }

    private void drawBars(Canvas canvas) {
        if (waveform == null) {
            return;
        }
        if (barBitmap == null || coverBitmap == null) {
            return;
        }

        int barWidth = barBitmap.getWidth();
        // Each bar advances by the bar image width plus margin, so 10 px bars with a 4 px margin
        // start at x 0, 14, 28 and so on.
        int offset = barWidth + margin;

        Rect destRect = new Rect();
        destRect.bottom = getHeight();
        destRect.left = 0;
        destRect.right = destRect.left + barBitmap.getWidth();

        Rect coverRect = new Rect(destRect.left, 0, destRect.right, coverBitmap.getHeight());

        Rect barSrcRect = new Rect(0, 0, barBitmap.getWidth(), barBitmap.getHeight());

        // At most 80 bars are drawn whatever the array length; bars beyond the view's width fall
        // outside the canvas.
        for (int i = 0; i < magnitudes.length && i < 80; ++i) {
            // The bar is anchored at the view bottom, and its height is the magnitude capped at
            // the view height. The source rect takes that many rows from the bottom of the bar
            // image, so taller bars reveal more of it; magnitude 67 in a 200 px view spans y 133
            // to 200.
            destRect.top = Math.max(destRect.bottom - magnitudes[i], 0);
            barSrcRect.top = barSrcRect.bottom - destRect.height();
            canvas.drawBitmap(barBitmap, barSrcRect, destRect, paint);

            // The cover slice is the bottom rows of the cover image, as many as the magnitude but
            // no more than the image holds, drawn at its own height over the foot of the bar.
            // coverRect also moves right each step, so each bar takes a different column of the
            // cover.
            coverRect.top = Math.max(coverRect.bottom - magnitudes[i], 0);
            destRect.top = destRect.bottom - coverRect.height();
            canvas.drawBitmap(coverBitmap, coverRect, destRect, paint);

            destRect.offset(offset, 0);
            coverRect.offset(offset, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBars(canvas);
    }
}
