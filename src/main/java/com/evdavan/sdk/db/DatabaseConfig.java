/*
 * Static database settings: PATH, which DbManager.init may overwrite, and the two ORMLite entity
 * classes listed in TABLES.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserToken;

/**
 * Database location and tables.
 */
public final class DatabaseConfig {

    /**
     * Directory of the database file, with its trailing '/'. Empty means the app's own databases
     * directory.
     */
    public static String PATH = "";

    public static final Class<?>[] TABLES = {Account.class, UserToken.class};

    private DatabaseConfig() {
    }
}
