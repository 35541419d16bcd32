/*
 * A TextView whose isFocused always answers true, so behaviour that waits for focus, such as
 * marquee scrolling, runs without the view holding real focus; the constructors only delegate to
 * TextView.
 */
package com.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 这是特殊定制的一个跑马灯TextView
 * <p/>
 * 使用说明：要让TextView自动滚动起来，必须要让TextView获取焦点，所以始终声明一个返回
 * true的isFocused()方法。
 */
public class AlwaysMarqueeTextView extends TextView {

    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 需要返回true，要不然不会滚动
     */
    @Override
    public boolean isFocused() {
        return true;
    }

}
