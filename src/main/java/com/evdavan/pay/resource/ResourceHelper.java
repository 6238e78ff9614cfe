/*
 * Looks up resources by name in the app's own package at runtime; an unknown name gives id 0, for
 * which getString throws Resources.NotFoundException.
 */
package com.evdavan.pay.resource;

import android.content.Context;

public final class ResourceHelper {

    public static int getResourceId(Context context, String name, String resType) {
        return context.getResources().getIdentifier(name, resType, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return context.getResources().getString(getResourceId(context, name, "string"));
    }

}
