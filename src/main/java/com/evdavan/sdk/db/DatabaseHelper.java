/*
 * Opens the SDK's SQLite file under DatabaseConfig.PATH at schema version 1. When the file is
 * first created, it builds one table for each class listed in DatabaseConfig.TABLES.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库helper
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	public DatabaseHelper(Context context) {
		super(context, DatabaseConfig.PATH + "evdavan_sdk_1.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
            for (Class<?> clazz : DatabaseConfig.TABLES) {
            	TableUtils.createTable(connectionSource, clazz);
            }
		} catch (SQLException e) {
			e.printStackTrace();
			// Rethrowing makes the open fail rather than leave a database with missing tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		
	}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
