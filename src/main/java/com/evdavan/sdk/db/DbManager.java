/*
 * init only writes DatabaseConfig.PATH, adding a trailing '/': /sdcard/x becomes /sdcard/x/. A
 * null or unwritable path leaves PATH as it was.
 */
package com.evdavan.sdk.db;

import java.io.File;

/**
 * Points the database at the SDK's shared storage directory.
 */
public final class DbManager {

    private DbManager() {
    }

    /**
     * Keeps the database in basePath when that directory can be written; otherwise (external
     * storage closed to apps on current Android) it stays in the app's databases directory.
     */
    public static void init(String basePath) {
        if (basePath != null && new File(basePath).canWrite()) {
            DatabaseConfig.PATH = basePath.endsWith("/") ? basePath : basePath + "/";
        }
    }
}
