/*
 * Reads and writes Account rows through an ORMLite runtime-exception DAO taken from the
 * DatabaseHelper passed in. Each method builds one query, update or delete, mostly keyed on
 * userId, and returns the affected row count or the first match. Two per-row flags,
 * isCurrentLoginAccount and isLastLoginAccount, mark the signed-in account and the one that signed
 * in last. clearOtherCurrentLogin and setLastLoginAccount keep each flag on a single userId. The
 * "is_temp_account_show" preference decides whether temporary-platform accounts appear in the
 * last-login and list queries.
 */
package com.evdavan.sdk.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.util.AppPreferences;

import java.sql.SQLException;
import java.util.List;

/**
 * 账号dao
 */
public final class AccountDao {
	/**
	 * ORMLite's RuntimeExceptionDao rethrows SQLException as RuntimeException for its own calls
	 * such as create, while the builder methods used below still declare SQLException.
	 */
	private RuntimeExceptionDao<Account, Integer> dao;
    private DatabaseHelper helper;

    public AccountDao(DatabaseHelper helper) {
        this.helper = helper;
        if (this.dao == null) {
            this.dao = this.helper.getRuntimeExceptionDao(Account.class);
        }
    }

    /**
	 * 添加账号
	 */
	public final int addAccount(final Account account) {
		// Returns the number of rows inserted and does not check for an existing userId, so
		// DatabaseManager deletes that userId first to avoid duplicate rows.
		return dao.create(account);
	}

	/**
	 * 更新头像
	 */
	public final int updateAvatar(int userId, String avatar) throws SQLException {
		final UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
		ub.updateColumnValue("avatar", avatar).where().eq("userId", userId);
		return ub.update();
	}


	
	/**
	 * 清除其它账号的登录状态
	 */
	public final int clearOtherCurrentLogin(Account account) throws SQLException {
		UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
		// Clears the flag only on rows that have it set and belong to another userId. Example:
		// saving userId 7 while row 5 is current sets row 5 to false and returns 1, and leaves row
		// 7 untouched.
		ub.updateColumnValue("isCurrentLoginAccount", Account.IS_CURRENT_LOGIN_ACCOUNT_FALSE)
		    .where().ne("userId", account.getUserId())
		    .and().eq("isCurrentLoginAccount", Account.IS_CURRENT_LOGIN_ACCOUNT_TRUE);
		return ub.update();
	}

	/**
	 * 查询登录的账号
	 */
	public final Account queryCurrentLoginAccount() throws SQLException {
		// queryForFirst returns null when no row matches; if several rows carry the flag, no
		// ordering here fixes which one comes back.
		QueryBuilder<Account, Integer> qb = dao.queryBuilder();
		qb.where().eq("isCurrentLoginAccount", Account.IS_CURRENT_LOGIN_ACCOUNT_TRUE);
		
		return qb.queryForFirst();
	}

	/**
	 * 查询临时账号
	 */
	public final Account queryTempAccount() throws SQLException {
		QueryBuilder<Account, Integer> qb = dao.queryBuilder();
		qb.where().eq("platform", Account.PLATFORM_TEMP);
		return qb.queryForFirst();
	}

	/**
     * 删除账号
     */
    public final int deleteByUserId(int userId) throws SQLException {
        final DeleteBuilder<Account, Integer> ub = dao.deleteBuilder();
        ub.where().eq("userId", userId);
        return ub.delete();
    }
    
    /**
     * 上次登录的账号
     */
    public final Account queryLastLoginAccount(Context context) throws SQLException {
        // Matches only accounts that are not currently logged in and carry the last-login flag, so
        // a signed-in account is never returned.
        QueryBuilder<Account, Integer> qb = dao.queryBuilder();
        Where<Account, Integer> where = qb.where();
        where.eq("isCurrentLoginAccount", Account.IS_CURRENT_LOGIN_ACCOUNT_FALSE)
             .and().eq("isLastLoginAccount", Account.IS_LAST_LOGIN_ACCOUNT_TRUE);

        // The preference defaults to true here, so temporary accounts are included unless it has
        // been stored as false.
        boolean isTempAccountShow = AppPreferences.loadBoolean(context, "is_temp_account_show", true);
        if (!isTempAccountShow) {
            where.and().ne("platform", Account.PLATFORM_TEMP);
        }

        return qb.queryForFirst();
    }

    /**
     * 查询账号列表
     */
    public final List<Account> queryAccountList(Context context) throws SQLException {
        QueryBuilder<Account, Integer> qb = dao.queryBuilder();

        // Here the default is false, so temporary accounts are left out unless the preference is
        // stored as true.
        boolean isTempAccountShow = AppPreferences.loadBoolean(context, "is_temp_account_show", false);
        if (!isTempAccountShow) {
            qb.where().ne("platform", Account.PLATFORM_TEMP);
        }

        // Sorting by descending id puts the most recently inserted row first.
        qb.orderBy("id", false);

        return qb.query();
    }

    /**
     * 更新昵称
     */
    public final int updateNick(int userId, String nick) throws SQLException {
        final UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
        ub.updateColumnValue("nick", nick).where().eq("userId", userId);
        return ub.update();
    }

    /**
     * 上次登录帐号
     */
    public final int setLastLoginAccount(Account account) throws SQLException {
        UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
        // Sets the flag on the given user first and keeps that count as the result; the second
        // update then clears it on every other userId, so afterwards only this userId holds it.
        // Example: rows 5, 7 and 9 with account 7 leave 7 true and 5 and 9 false, and the method
        // returns 1.
        ub.updateColumnValue("isLastLoginAccount", Account.IS_LAST_LOGIN_ACCOUNT_TRUE)
            .where().eq("userId", account.getUserId());

        int count = ub.update();

        UpdateBuilder<Account, Integer> othersUb = dao.updateBuilder();
        othersUb.updateColumnValue("isLastLoginAccount", Account.IS_LAST_LOGIN_ACCOUNT_FALSE)
            .where().ne("userId", account.getUserId());

        othersUb.update();

        return count;
    }

    /**
     * 退出登录
     */
    public final int setAccountLogout(Account account) throws SQLException {
        final UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
        ub.updateColumnValue("isCurrentLoginAccount", Account.IS_CURRENT_LOGIN_ACCOUNT_FALSE)
                .where().eq("userId", account.getUserId());
        return ub.update();
    }

    /**
     * 查询其它临时账号
     */
    public final List<Account> queryTempAccountsExcept(int userId) throws SQLException {
        QueryBuilder<Account, Integer> qb = dao.queryBuilder();
        // Returns an empty list when no other temporary account exists; the given userId is
        // excluded even if it is itself temporary.
        qb.where().ne("userId", userId)
                .and().eq("platform", Account.PLATFORM_TEMP);
        return qb.query();
    }

    public final int updatePhone(Account account) throws SQLException {
        final UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
        // Copies the account's current phone value into every row with that userId and returns how
        // many rows changed, 0 if the user has no row.
        ub.updateColumnValue("phone", account.getPhone()).where().eq("userId", account.getUserId());
        return ub.update();
    }

    public final int updateEmail(Account account) throws SQLException {
        final UpdateBuilder<Account, Integer> ub = dao.updateBuilder();
        ub.updateColumnValue("email", account.getEmail()).where().eq("userId", account.getUserId());
        return ub.update();
    }
}
