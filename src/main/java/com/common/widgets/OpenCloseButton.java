/*
 * A focusable, clickable RelativeLayout that inflates arrow, dot and text children and shows
 * cycling text through its VariableTextView child. Both setShowTexts overloads forward to that
 * child, which starts cycling the given entries. The opening and closing string arrays are loaded
 * from resources when each instance is built. Only the two-argument constructor inflates the
 * layout; the others leave textView null, so setShowTexts cannot be used on them.
 */
package com.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.changhong.dmr.R;

public class OpenCloseButton extends RelativeLayout {
    private ImageView leftArrow;
    private ImageView rightArrow;
    private VariableTextView textView;
    private ImageView leftDot;
    private ImageView rightDot;

    /**
     * Field initializers run after RelativeLayout's constructor returns, so getResources() already
     * has the context's resources here; each array holds three strings.
     */
    private String[] openingTexts = {getResources().getString(R.string.setting_opening1),
            getResources().getString(R.string.setting_opening2),
            getResources().getString(R.string.setting_opening3)};
    private String[] closingTexts = {getResources().getString(R.string.setting_closing1),
            getResources().getString(R.string.setting_closing2),
            getResources().getString(R.string.setting_closing3)};

    public OpenCloseButton(Context context) {
        super(context);
    }

    public OpenCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.open_close_widget_layout,
                this);
        leftArrow = (ImageView) findViewById(R.id.setting_open_close_left_arrow);
        rightArrow = (ImageView) findViewById(R.id.setting_open_close_right_arrow);
        textView = (VariableTextView) findViewById(R.id.setting_open_close_view);
        leftDot = (ImageView) findViewById(R.id.setting_dot_left);
        rightDot = (ImageView) findViewById(R.id.setting_dot_right);
        this.setFocusable(true);
        this.setClickable(true);

    }

    public OpenCloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The ids are shown only while the child has no non-empty String array set, since
     * TextCycleHandler checks strings first.
     */
    public void setShowTexts(int[] textIds) {
        textView.setShowTexts(textIds);
    }

    public void setShowTexts(String[] texts) {
        textView.setShowTexts(texts);
    }
}
