/*
 * Walks the target's class chain from its own class up to Object. Each field carrying ResourceId
 * is passed, with the annotation's name and type and the root, to the imported ViewInjector's
 * setView. The other five methods are plain aliases of inject.
 */
package com.evdavan.sdk.util;

import android.view.View;

import com.evdavan.sdk.annotation.ResourceId;

import java.lang.reflect.Field;

/**
 * Fills the fields marked @ResourceId, the superclasses' fields included, with the views they name
 * under a root view. The other names hand on to inject.
 */
public final class ViewInjector {

    public static void inject(Object target, View root) {
        // Subclass fields are visited first; a field that a subclass field of the same name hides
        // is still visited as its own Field.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            // getDeclaredFields includes private fields, which getFields would miss, but not
            // inherited ones, which the outer loop reaches.
            for (Field field : cls.getDeclaredFields()) {
                ResourceId resourceId = field.getAnnotation(ResourceId.class);
                if (resourceId != null) {
                    // Fields without the annotation are skipped and keep their values.
                    com.evdavan.pay.util.ViewInjector.setView(target, field, root, resourceId.name(),
                            resourceId.type());
                }
            }
        }
    }

    public static void injectViews(Object target, View root) {
        inject(target, root);
    }

    public static void injectFragment(Object target, View root) {
        inject(target, root);
    }

    public static void injectActivity(Object target, View root) {
        inject(target, root);
    }

    public static void injectIncludingSuper(Object target, View root) {
        inject(target, root);
    }

    public static void injectStartFragmentViews(Object target, View root) {
        inject(target, root);
    }
}
