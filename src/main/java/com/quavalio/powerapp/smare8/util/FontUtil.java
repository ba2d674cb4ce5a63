package com.quavalio.powerapp.smare8.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Fonts shipped in assets/fonts. Each is loaded once and then reused.
 */
public class FontUtil {

    public enum FontType {
        TITLE_FONT
    }

    private static final String TITLE_FONT_PATH = "fonts/title_font.ttf";

    private static Typeface titleFont;

    /** TITLE_FONT is the only type, so every call gets the title font. */
    public static synchronized Typeface getTypeface(Context context, FontType type) {
        if (titleFont == null) {
            titleFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), TITLE_FONT_PATH);
        }
        return titleFont;
    }
}
