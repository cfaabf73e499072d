package com.dorraro.photovideoeditor.PowerMenu;

import com.makvidmaker.photovideoeditor.R;

/**
 * The window animation of the menu: each value is a style with the enter and exit animations.
 */
public enum MenuAnimation {
    // Grows out of the top right corner and overshoots a little.
    ELASTIC_TOP_RIGHT(R.style.PowerMenuElasticTopRight);

    private final int style;

    MenuAnimation(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }
}
