package com.dorraro.photovideoeditor.models;

import android.graphics.drawable.Drawable;

/**
 * A row of the sort menu: an icon and a title.
 */
public class PowerMenuItem {

    private Drawable icon;
    private String title;

    public PowerMenuItem(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
