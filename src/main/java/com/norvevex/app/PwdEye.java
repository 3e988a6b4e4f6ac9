/*
 * Turns an EditText into a password field with an eye icon at its end that switches between masked
 * and plain text. attach sets the masked type and the closed-eye icon and installs a touch
 * listener. When a finger lifts over the icon area, the listener calls toggle, which swaps the
 * input type and the icon together and then puts the caret back.
 */
package com.norvevex.app;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * —— 密码可见小工具 ——
 * 在输入框右侧显示一个小眼睛按钮，点一下可以切换「看明文 / 看密文」。
 * 这里用 Drawable + 触摸事件手动实现。
 * 使用方法：在任何包含密码框的 Activity 里调用
 *         PwdEye.attach(etPassword);  即可。
 */
public class PwdEye {

    /** 绑定一个密码输入框 */
    public static void attach(final EditText et) {
        if (et == null) return;

        // 初始：密码不可见（关着眼睛）
        int selection = et.getSelectionEnd();
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_hide, 0);
        et.setCompoundDrawablePadding(dp(et, 8));
        // getSelectionEnd returns -1 when there is no selection, so the value is floored at 0.
        et.setSelection(Math.max(0, selection));

        // 触摸监听：判断是不是点到了右侧眼睛图标
        et.setOnTouchListener((v, event) -> {
            // Only finger-up events are examined; returning false leaves focus, caret and normal
            // editing taps to the EditText.
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            Drawable eye = et.getCompoundDrawablesRelative()[2];
            if (eye == null) return false;
            // 计算眼睛区域的左边界
            int icoLeft = et.getWidth() - et.getPaddingEnd() - eye.getBounds().width();
            // For example, width 600, end padding 24 and a 48-pixel icon give a left edge of 528,
            // so only taps at x 528 or more toggle.
            if (event.getX() < icoLeft) return false;
            // 点到了图标 → 切换显示
            toggle(et);
            return true;
        });
    }

    private static void toggle(EditText et) {
        // True when the field is currently masked, since only the password variation matches after
        // masking; the visible variation sets an extra bit.
        boolean shown = (et.getInputType() & (android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) ==
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // 保存当前光标
        int selection = et.getSelectionEnd();
        if (shown) {
            // 之前是隐藏的 → 改成显示
            et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_show, 0);
        } else {
            // 之前是显示的 → 改回隐藏
            et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_hide, 0);
        }
        // The caret saved before the swap is then put back, clamped between 0 and the text length.
        et.setCompoundDrawablePadding(dp(et, 8));
        // 恢复光标位置
        et.setSelection(Math.max(0, Math.min(selection,
                et.getText() == null ? 0 : et.getText().length())));
    }

    private static int dp(EditText et, int v) {
        // Truncates, e.g. 8 dp at density 2.75 gives 22 pixels.
        return (int) (v * et.getResources().getDisplayMetrics().density);
    }
}
