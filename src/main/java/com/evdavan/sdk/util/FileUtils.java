/*
 * Holds the shared base folder path and makes folders or files, ignoring the outcome: a false from
 * mkdirs is dropped and a failed create is only logged.
 */
package com.evdavan.sdk.util;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    /** The sdk's folder on external storage, with a trailing '/'; empty when there is none. */
    public static String basePath = "";

    public static void createDirs(String path) {
        new File(path).mkdirs();
    }

    public static void createFile(String path) {
        try {
            new File(path).createNewFile();
        } catch (IOException e) {
            Logger.warn("FileUtils", "cannot create " + path + ": " + e.getMessage());
        }
    }
}
