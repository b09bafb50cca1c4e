/*
 * Shows which input device kinds are connected as a horizontal row of tinted icons that cannot be
 * focused or clicked, rebuilt from a kind bitmask. setConnectedKinds masks the value and skips
 * work when it has not changed. Otherwise it rebuilds the children through addConnectedIcon in
 * gamepad, mouse, keyboard order, and hides the row when no kind is set.
 */
package com.ixvetia.receiver;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class ConnectedInputDevicesView extends LinearLayout {
    private final int iconSize;
    private final int iconGap;
    private final int tint;
    /**
     * Starts at -1 so that the constructor's call with 0 differs from it and runs the rebuild,
     * which leaves the empty row GONE.
     */
    private int connectedKinds = -1;

    ConnectedInputDevicesView(Context context, int iconSize, int iconGap, int tint) {
        super(context);
        this.iconSize = iconSize;
        this.iconGap = iconGap;
        this.tint = tint;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(false);
        setClickable(false);
        setConnectedKinds(0);
    }

    // Kind bits: 1 = gamepad, 2 = mouse, 4 = keyboard.
    void setConnectedKinds(int kinds) {
        // Bits outside ConnectedInputDevices.ALL are dropped, so a value that differs only in
        // those bits counts as unchanged and is skipped.
        int maskedKinds = kinds & ConnectedInputDevices.ALL;
        if (maskedKinds == connectedKinds) {
            return;
        }
        connectedKinds = maskedKinds;
        // Icons are rebuilt from scratch on every change, and the order of the three calls below
        // fixes their left-to-right order.
        removeAllViews();
        addConnectedIcon(maskedKinds, ConnectedInputDevices.GAMEPAD,
                R.drawable.ic_connected_gamepad, "手柄已连接");
        addConnectedIcon(maskedKinds, ConnectedInputDevices.MOUSE,
                R.drawable.ic_connected_mouse, "鼠标已连接");
        addConnectedIcon(maskedKinds, ConnectedInputDevices.KEYBOARD,
                R.drawable.ic_connected_keyboard, "键盘已连接");
        setVisibility(maskedKinds == 0 ? GONE : VISIBLE);
    }

    private void addConnectedIcon(
            int kinds,
            int kindBit,
            int drawableRes,
            String description) {
        if ((kinds & kindBit) == 0) {
            return;
        }
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawableRes);
        icon.setColorFilter(tint);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setFocusable(false);
        icon.setClickable(false);
        icon.setTag(kindBit);
        icon.setContentDescription(description);
        int renderedSize;
        // For example, an iconSize of 40 gives round(36.92) = 37 pixels for the keyboard and 40
        // for the others.
        if (kindBit == ConnectedInputDevices.KEYBOARD) {
            // The keyboard icon is drawn at 48/52 of the regular icon size.
            renderedSize = Math.round(iconSize * 48f / 52f);
        } else {
            renderedSize = iconSize;
        }
        LayoutParams layoutParams = new LayoutParams(renderedSize, renderedSize);
        // Only icons after the first get the gap, so gaps sit between icons. A mouse shown alone
        // gets no margin, although it would follow the gamepad when both are set.
        if (getChildCount() > 0) {
            layoutParams.leftMargin = iconGap;
        }
        addView(icon, layoutParams);
    }
}
