/*
 * Plays a decoded GIF Movie inside an ImageView by drawing the current frame on each draw pass.
 * setMovie stores the movie, records its size and requests layout. onMeasure and drawFrame both
 * shrink it with getScale so it fits within maxWidth by maxHeight. onDraw calls invalidate after
 * each frame, which keeps the animation running until clear or setMovie(null) removes the movie.
 */
package com.common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifViewer extends ImageView {

    private Movie movie;
    /**
     * Uptime at which the current loop began; 0 means the next frame starts a new loop.
     */
    private long startTime;
    private boolean paused = false;
    private int maxWidth = 1280;
    private int maxHeight = 720;
    private int movieWidth;
    private int movieHeight;

    public GifViewer(Context context) {
        super(context);
    }

    public GifViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Picks the frame from the elapsed time modulo the duration, e.g. a 1500 ms movie drawn 3200
     * ms after startTime shows time 200. A zero duration is treated as 1000 ms, and startTime
     * resets once a full loop has passed. Nothing is drawn while paused.
     */
    private synchronized void drawFrame(Canvas canvas) {
        if (movie != null && !paused) {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            int duration = movie.duration();
            if (duration == 0) {
                duration = 1000;
            }
            int relTime = (int) ((now - startTime) % duration);
            movie.setTime(relTime);
            float scale = getScale();
            if (scale > -1) {
                canvas.scale(scale, scale);
            }
            movie.draw(canvas, 0, 0);
            if (now - startTime >= duration) {
                startTime = 0;
            }
        }
    }

    /**
     * Returns the factor that fits the movie inside the maximum size, or -1 when it already fits,
     * so a movie is never enlarged. When both sides are too big the smaller factor wins, e.g.
     * 2560x1080 in 1280x720 gives min(0.5, 0.667) = 0.5.
     */
    private float getScale() {
        float ret = -1;
        if (movie != null) {
            float sw = (float)maxWidth / movie.width();
            float sh = (float)maxHeight / movie.height();
            if (sw < 1 && sh < 1) {
                if (sw > sh) {
                    ret = sh;
                } else {
                    ret = sw;
                }
            } else if (sw < 1) {
                ret = sw;
            } else if (sh < 1) {
                ret = sh;
            }
        }
        return ret;
    }

    /**
     * Synchronized with drawFrame and setMovie, so the movie cannot be removed while a frame is
     * being drawn.
     */
    public synchronized void clear() {
        this.paused = true;
        this.movie = null;
    }

    public void setMaxSize(int w, int h) {
        if (w > 0 && h > 0) {
            maxWidth = w;
            maxHeight = h;
        }
    }

    public synchronized void setMovie(Movie movie) {
        this.movie = null;
        if (movie != null) {
            this.movie = movie;
            movieWidth = this.movie.width();
            movieHeight = this.movie.height();
            paused = false;
            requestLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.movie != null) {
            drawFrame(canvas);
            // Requests the next draw right away, so frames keep coming as long as a movie is set.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures to the scaled movie size and ignores the parent's measure specs; without a
        // movie it falls back to the suggested minimum size.
        if (this.movie != null) {
            float scale = getScale();
            if (scale > -1) {
                setMeasuredDimension((int)(movieWidth * scale), (int)(movieHeight * scale));
            } else {
                setMeasuredDimension(movieWidth, movieHeight);
            }
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }
}
