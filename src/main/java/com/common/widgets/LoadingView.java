package com.common.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.changhong.dmr.R;

/**
 * 定制的缓冲效果View
 */
public class LoadingView extends View {

    private Handler handler = new Handler();
    private AnimationDrawable animation;

    public LoadingView(Context context) {
        this(context, null, 0);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // R.anim.loading_anim must be an animation-list, otherwise the cast below fails.
        setBackgroundResource(R.anim.loading_anim);
        animation = (AnimationDrawable) getBackground();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Stops the animation when hidden so it does not keep running off-screen. The base
        // constructor may call this before the animation is set.
        if (animation == null) {
            return;
        }
        if (visibility == View.VISIBLE) {
            animation.start();
        } else {
            animation.stop();
        }
    }
}
