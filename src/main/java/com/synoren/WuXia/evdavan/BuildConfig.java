package com.synoren.WuXia.evdavan;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
