/*
 * A focusable button layout with an icon and a name label, whose icon switches among normal,
 * focused, pressed and disabled resources according to two flags, enabled and focused. Real focus
 * changes reach setFocusState through onFocusChanged, setEnabled applies the matching icon itself,
 * and the D-pad center key swaps in the pressed icon while held. The name is visible only while
 * the button is both enabled and focused. Icons must be set through one of the setters before
 * state changes matter.
 */
package com.common.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.common.utils.Logger;

public class MediaButton extends LinearLayout {

    private ImageView iconView;
    private TextView nameView;

    /**
     * Drawable resource ids for each look; -1 in a disabled id means none was given.
     */
    private int normalIcon, focusedIcon, pressedIcon, disabledIcon, disabledFocusedIcon;
    /**
     * enabled mirrors the last setEnabled call and starts true; focused holds the last state
     * passed to setFocusState.
     */
    private boolean enabled = true, focused;

    /**
     * Unlike the two-argument constructor, this one and the three-argument one inflate no layout,
     * so iconView and nameView stay null; only clearIcon checks for that.
     */
    public MediaButton(Context context) {
        super(context);
    }

    public MediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_button_layout, this);
        iconView = (ImageView) findViewById(R.id.btnIcon);
        nameView = (TextView) findViewById(R.id.btnName);


        // The whole group takes focus and clicks, so focus callbacks and key events arrive at this
        // layout.
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setClickable(true);
    }

    public MediaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * 清除自身的所有图标
     */
    public void clearIcon() {
        if (iconView != null) {
            iconView.setImageResource(0);
        }
    }

    /**
     * Shows the normal icon with the name hidden, whatever the current focus or enabled state. It
     * also resets both disabled ids to -1, which is why the disabled-icon setters call this first
     * and assign theirs afterwards.
     */
    public void setButtonIcons(int normalIcon, int focusedIcon,
                               int pressedIcon, int nameId) {
        this.normalIcon = normalIcon;
        this.focusedIcon = focusedIcon;
        this.pressedIcon = pressedIcon;
        iconView.setImageResource(normalIcon);
        nameView.setText(nameId);
        nameView.setVisibility(INVISIBLE);
        iconView.invalidate();
        disabledIcon = -1;
        disabledFocusedIcon = -1;
    }

    public void setDisabledIcons(int normalIcon, int focusedIcon,
                                 int pressedIcon, int disabledIcon, int disabledFocusedIcon,
                                 int nameId) {
        setButtonIcons(normalIcon, focusedIcon, pressedIcon, nameId);
        this.disabledIcon = disabledIcon;
        this.disabledFocusedIcon = disabledFocusedIcon;
    }

    /**
     * With focus true the focused look is applied at once; with false the normal look set by
     * setButtonIcons stays, and focused keeps its old value.
     */
    public void setDisabledIconsWithFocus(int normalIcon, int focusedIcon,
                                          int pressedIcon, int disabledIcon, int disabledFocusedIcon,
                                          int nameId, boolean focus) {
        setButtonIcons(normalIcon, focusedIcon, pressedIcon, nameId);
        this.disabledIcon = disabledIcon;
        this.disabledFocusedIcon = disabledFocusedIcon;
        if (focus) {
            setFocusState(focus);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the center key is handled: key down shows the pressed icon and key up restores the
        // focused one. A disabled button or a pressedIcon of -1 leaves the icon alone. The event
        // still goes to the superclass so click handling runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (enabled && pressedIcon != -1) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    iconView.setImageResource(pressedIcon);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    iconView.setImageResource(focusedIcon);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        Logger.info("MediaButton", "onFocusChanged focused : " + gainFocus + " isEnable : " + enabled);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setFocusState(gainFocus);
    }

    @Override
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        if (!enabled) {
            // A disabled button uses disabledFocusedIcon only while focused and only when one was
            // given; otherwise it uses disabledIcon.
            if (focused && disabledFocusedIcon != -1) {
                iconView.setImageResource(disabledFocusedIcon);
            } else {
                iconView.setImageResource(disabledIcon);
            }
            nameView.setVisibility(INVISIBLE);
        } else {
            if (focused) {
                iconView.setImageResource(focusedIcon);
                nameView.setVisibility(VISIBLE);
            } else {
                iconView.setImageResource(normalIcon);
                nameView.setVisibility(INVISIBLE);
            }
        }
        super.setEnabled(enable);
    }

    /**
     * Records the focus flag and applies the matching look. Besides real focus changes, callers
     * can use it directly to show a focused look without moving focus.
     */
    public void setFocusState(boolean state) {
        this.focused = state;
        if (state) {
            if (enabled) {
                iconView.setImageResource(focusedIcon);
                nameView.setVisibility(VISIBLE);
            } else {
                if (disabledFocusedIcon != -1) {
                    iconView.setImageResource(disabledFocusedIcon);
                } else {
                    iconView.setImageResource(disabledIcon);
                }
                nameView.setVisibility(INVISIBLE);
            }
        } else {
            if (enabled) {
                iconView.setImageResource(normalIcon);
            } else {
                iconView.setImageResource(disabledIcon);
            }
            nameView.setVisibility(INVISIBLE);
        }
    }
}
