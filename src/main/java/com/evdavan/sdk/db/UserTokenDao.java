/*
 * Reads and writes UserToken rows, each identified by userId plus appId, through an ORMLite
 * runtime-exception DAO from the shared DatabaseHelper. Deletion takes the appId as an argument,
 * while updateToken and queryByUserId read it from AccountManager when called, so they only see
 * the current app's row. Results are affected row counts or the first match, which is null when
 * none exists.
 */
package com.evdavan.sdk.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.UserToken;

import java.sql.SQLException;

public final class UserTokenDao {

    private RuntimeExceptionDao<UserToken, Integer> dao;
    private DatabaseHelper helper;

    public UserTokenDao(DatabaseHelper helper) {
        this.helper = helper;
        if (this.dao == null) {
            this.dao = this.helper.getRuntimeExceptionDao(UserToken.class);
        }
    }

    /**
     * 删除token
     */
    public final int deleteByUserIdAndAppId(int userId, int appId) throws SQLException {
        final DeleteBuilder<UserToken, Integer> ub = dao.deleteBuilder();
        ub.where().eq("userId", userId).and().eq("appId", appId);
        // Returns how many rows were removed, 0 when the pair has no token row.
        return ub.delete();
    }

    /**
     * 添加token
     */
    public final int addToken(final UserToken userToken) {
        // Inserts without checking for an existing userId and appId pair, so DatabaseManager
        // deletes that pair first to keep one row per pair.
        return dao.create(userToken);
    }
    
    /**
     * The appId is read from AccountManager at call time, so only the current app's token row changes;
     * the result is 0 when that row is absent.
     */
    public final int updateToken(int userId, String token) throws SQLException {
        final UpdateBuilder<UserToken, Integer> ub = dao.updateBuilder();
        ub.updateColumnValue("token", token)
            .where().eq("userId", userId)
                    .and().eq("appId", AccountManager.getInstance().getAppId());
        return ub.update();
    }
    
    /**
     * 查询token
     */
    public final UserToken queryByUserId(int userId) throws SQLException {
        QueryBuilder<UserToken, Integer> qb = dao.queryBuilder();
        qb.where().eq("userId", userId)
                .and().eq("appId", AccountManager.getInstance().getAppId());
        // Returns null when no row matches; if the pair has duplicates, no ordering here fixes
        // which one is returned.
        return qb.queryForFirst();
    }
}
