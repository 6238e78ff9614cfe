/*
 * Keeps the annotation at runtime for reflection. name and type are a resource name and a resource
 * type, such as layout or id.
 */
package com.evdavan.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a resource: on a View field, the view ViewInjector fills it with; on a class, its layout.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface ResourceId {
    String name();

    String type();
}
