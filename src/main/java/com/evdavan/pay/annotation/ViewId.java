/*
 * Keeps the annotation at runtime so ViewInjector can read it by reflection; id and type go to
 * Resources.getIdentifier as the resource name and type.
 */
package com.evdavan.pay.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a View field that ViewInjector fills with the view named id, of resource type type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {
    String id();

    String type();
}
