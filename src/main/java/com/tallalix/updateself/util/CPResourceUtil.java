/*
 * Maps a resource name and type to its integer id through the Resources lookup, always searching
 * the calling context's own package. Each public getter fixes the type string and delegates to one
 * private helper, so adding a type means one more one-line getter.
 */
package com.tallalix.updateself.util;

import android.content.Context;

/**
 * Looks resources up by name in the application's own package.
 */
public class CPResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getRAWId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists, so callers
     * must check for 0 rather than expect an exception.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
