/* Stand-in for the host skin's colour roles (also skinpro.type.SkinColorType), each with its colour in the fixed default skin. */
package com.zaltatro.common.skinpro.entity;

public enum SkinColorType {
    DEFAULT(0xFF333333),
    BOTTOM_MENU(0xFF1E9BF0),
    BACKGROUND(0xFFF5F5F5),
    SELECTED_ICON(0xFF1E9BF0),
    SELECTED_TEXT(0xFF1E9BF0),
    NORMAL_TEXT(0xFF333333),
    SECONDARY(0xFF999999),
    HIGHLIGHT(0xFF1E9BF0),
    STATUS_BAR(0xFF1B8BD8);

    public final int defaultColor;

    SkinColorType(int defaultColor) {
        this.defaultColor = defaultColor;
    }
}
