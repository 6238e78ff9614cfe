/*
 * inject walks the target's class and every superclass. Each field marked @ViewId passes its id
 * and type to setView, which resolves the name with getIdentifier in the root's package and
 * assigns the result of root.findViewById.
 */
package com.evdavan.pay.util;

import android.view.View;

import com.evdavan.pay.annotation.ViewId;

import java.lang.reflect.Field;

/**
 * Fills the fields marked @ViewId with the views they name under a root view.
 */
public final class ViewInjector {

    public static void inject(Object target, View root) {
        // Fields declared in superclasses are filled as well as the concrete class's own.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId != null) {
                    setView(target, field, root, viewId.id(), viewId.type());
                }
            }
        }
    }

    /**
     * Sets field of target to the view under root whose resource is name of type type (the sdk
     * ViewInjector uses it too).
     */
    public static void setView(Object target, Field field, View root, String name, String type) {
        // getIdentifier returns 0 for a name it does not know. A view of the wrong class makes
        // field.set throw IllegalArgumentException, which is not caught here.
        int id = root.getResources().getIdentifier(name, type, root.getContext().getPackageName());
        try {
            field.setAccessible(true);
            field.set(target, root.findViewById(id));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
