package com.evdavan.sdk;

/**
 * Marker for the public SDK classes that obfuscation must keep by name.
 */
public interface Proguard {
}
