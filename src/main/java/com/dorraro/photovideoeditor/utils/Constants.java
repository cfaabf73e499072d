package com.dorraro.photovideoeditor.utils;

public class Constants {
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    /** EffectSrc values sent to MainListSrc.php: a theme was viewed, or downloaded. */
    public static final String TYPE_VIEW = "1";
    public static final String TYPE_DOWNLOAD = "2";

    /** The password of the theme archives. */
    public static String stringZip() {
        return "MvThemes@Zip2019";
    }
}
