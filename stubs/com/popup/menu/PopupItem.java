/*
 * Stand-in for an entry of the popup-menu library (com.popup.menu), which no package registry
 * serves: an icon and a text shown as one row of the popup list.
 */
package com.popup.menu;

public class PopupItem {

    private final int iconRes;
    private final String text;

    /** iconRes 0 means no icon. */
    public PopupItem(int iconRes, String text) {
        this.iconRes = iconRes;
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }
}
