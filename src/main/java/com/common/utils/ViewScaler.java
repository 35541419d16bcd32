/*
 * Scales a view hierarchy by separate horizontal and vertical factors. scaleViewTree scales each
 * view's text size, padding, size and margins through scaleView and scaleLayoutParams. It then
 * recurses into a ViewGroup's children, reading them from the private mChildren array by
 * reflection. Values are rounded to whole pixels by adding 0.5 and truncating.
 */
package com.common.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewScaler {

    /**
     * Rounds half up for non-negative values, e.g. 12.5 becomes 13; negative values move toward
     * zero after the shift, e.g. -2.7 becomes -2.
     */
    private static int toPixels(float f) {
        return (int)(f + 0.5f);
    }

    public static void scaleViewTree(View tree, float sx, float sy) {
        if (tree != null) {
            scaleView(tree, sx, sy);
            if (tree instanceof ViewGroup) {
                View[] views = null;
                Field mChildrenField = null;
                try {
                    // 通过反射获取内部子View列表
                    mChildrenField = ViewGroup.class.getDeclaredField("mChildren");
                    mChildrenField.setAccessible(true);
                    views = (View[]) mChildrenField.get(tree);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // If the reflection fails, the error is printed and the children are left
                // unscaled.
                if (views != null) {
                    // 递归对子View进行缩放
                    for (View view : views) {
                        // Null entries in the array are skipped by the null check at the top of
                        // the recursive call.
                        scaleViewTree(view, sx, sy);
                    }
                }
            }
        }
    }

    /**
     * 缩放View的布局参数
     */
    public static void scaleLayoutParams(ViewGroup.LayoutParams params, float sx, float sy) {
        if (params != null) {
            // Only positive sizes and margins are scaled, so zero and the negative MATCH_PARENT
            // and WRAP_CONTENT constants stay as they are. For example, width 200 with sx 1.5
            // becomes 300.
            if (params.width > 0) {
                params.width = toPixels(params.width * sx);
            }
            if (params.height > 0) {
                params.height = toPixels(params.height * sy);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                if (mp.leftMargin > 0) {
                    mp.leftMargin = toPixels(mp.leftMargin * sx);
                }
                if (mp.rightMargin > 0) {
                    mp.rightMargin = toPixels(mp.rightMargin * sx);
                }
                if (mp.topMargin > 0) {
                    mp.topMargin = toPixels(mp.topMargin * sy);
                }
                if (mp.bottomMargin > 0) {
                    mp.bottomMargin = toPixels(mp.bottomMargin * sy);
                }
            }
        }
    }

    private static void scaleTextSize(TextView view, float sx) {
        // Text size uses only the horizontal factor and is set in pixels, so sy never affects
        // text.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * sx);
    }

    private static void scaleView(View view, float sx, float sy) {
        if (view instanceof TextView) {
            scaleTextSize((TextView)view, sx);
        }
        // Every padding side is scaled, including zero (which stays zero) and negative values,
        // unlike margins.
        view.setPadding(
                toPixels(view.getPaddingLeft() * sx), toPixels(view.getPaddingTop() * sy),
                toPixels(view.getPaddingRight() * sx), toPixels(view.getPaddingBottom() * sy));
        scaleLayoutParams(view.getLayoutParams(), sx, sy);
    }
}
