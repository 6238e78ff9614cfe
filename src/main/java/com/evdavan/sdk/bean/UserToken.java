/*
 * ORMLite entity for the user_token table: one row holds a token string for an account's userId
 * and an app id.
 */
package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * UserToken: an account's token for one app id.
 */
@DatabaseTable(tableName = "user_token")
public class UserToken {

    /**
     * generatedId makes the database assign the key on insert; there is no accessor, so code here
     * never reads it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * index = true makes the database keep an index on the userId column.
     */
    @DatabaseField(columnName = "userId", index = true)
    private int userId;

    @DatabaseField(columnName = "appId")
    private int appId;

    @DatabaseField(columnName = "token")
    private String token;

    public int getUserId() {
        return userId;
    }

    public int getAppId() {
        return appId;
    }

    public String getToken() {
        return token;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
