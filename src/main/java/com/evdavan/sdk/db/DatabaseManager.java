/*
 * Single entry point for account and token storage, used as a process-wide singleton built from
 * the application context. Each public method opens the helper through a reference count, calls
 * AccountDao or UserTokenDao, and closes in finally. Methods that touch several rows wrap them in
 * an SQLite transaction on the writable database. An SQLException is logged and turned into a
 * false or null result rather than thrown. Account and token rows share a userId, and tokens are
 * also keyed by the appId from AccountManager, so token reads only see the current app's row.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserToken;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据库操作管理
 */
public final class DatabaseManager {
    /**
     * Created lazily under the class lock in getInstance; once it exists, later context arguments
     * are ignored.
     */
    private static DatabaseManager instance;

    private Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private AccountDao accountDao;
    private UserTokenDao tokenDao;
	/**
	 * Counts open calls not yet matched by closeDatabase; the helper and DAOs stay live while it
	 * is above zero.
	 */
	private int refCount;
	
	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}
	
	private DatabaseManager(Context context) {
		// The application context outlives any Activity the first caller might pass in.
		this.context = context.getApplicationContext();
	}

    /**
     * Every call must be paired with closeDatabase in a finally block. Nested pairs, such as
     * deleteAccount called inside deleteOtherTempAccounts, only raise the count and reuse the open
     * helper.
     */
    private synchronized void openDatabase() throws SQLException {
        refCount++;
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            database = helper.getWritableDatabase();
            accountDao = new AccountDao(helper);
            tokenDao = new UserTokenDao(helper);
        }
    }

    private synchronized void closeDatabase() {
        // The helper is released only when the last outstanding open is closed. The DAO fields
        // keep their old objects, but openDatabase replaces them on the next open because helper
        // is null again.
        refCount--;
        if (refCount <= 0 && helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
            database = null;
        }
    }


	/**
	 * 保存账号信息
	 */
	public final boolean saveAccount(final Account account) {
		// Builds the token row from the account's token and userId plus the current appId, so
		// saving one account replaces only this app's token.
		final UserToken token = new UserToken();
		token.setAppId(AccountManager.getInstance().getAppId());
		token.setToken(account.getToken());
		token.setUserId(account.getUserId());

		return saveAccountWithToken(account, token);
	}

    private boolean saveAccountWithToken(final Account account, final UserToken token) {
        boolean success = false;
        try {
            openDatabase();
            // Delete-then-insert inside one transaction replaces any existing rows for this
            // userId. If a step fails, ending without setTransactionSuccessful rolls all of it
            // back.
            database.beginTransaction();

            accountDao.deleteByUserId(account.getUserId());
            tokenDao.deleteByUserIdAndAppId(token.getUserId(), token.getAppId());
            boolean accountAdded = accountDao.addAccount(account) > 0;

            boolean tokenAdded = tokenDao.addToken(token) > 0;
            // The non-short-circuit & means both inserts have already run. Returning here still
            // runs finally, which ends the unmarked transaction and discards them.
            if (!(accountAdded & tokenAdded)) {
                return false;
            }
            // Runs only after both inserts succeed, so no other userId keeps the current-login
            // flag.
            accountDao.clearOtherCurrentLogin(account);
            database.setTransactionSuccessful();
            success = true;
        } catch (java.sql.SQLException e) {
            Log.e("DatabaseManager", "error when saveAccount : " + e.getMessage());
        } finally {
            // database stays null when opening failed, and endTransaction is skipped then.
            if (database != null) {
                database.endTransaction();
            }
            closeDatabase();
        }

        return success;
    }

	/**
	 * 删除其它临时账号
	 */
	public final boolean deleteOtherTempAccounts(int userId) {
		boolean success = false;
		try {
			openDatabase();
			List<Account> accounts = accountDao.queryTempAccountsExcept(userId);
			// Starts true so an empty list counts as success. Any deleteAccount that returns false
			// makes the result false, while the loop still tries the rest.
			success = true;
			for (Account account : accounts) {
				// The nested call raises refCount to 2 and back, so the helper opened above stays
				// open across the loop.
				success &= deleteAccount(account.getUserId());
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when deleteTempAccount : " + e.getMessage());
		} finally {
			closeDatabase();
		}
		
		return success;
	}

	/**
	 * 获取临时账号
	 */
	public final Account getTempAccount() {
		Account account = null;
		try {
			openDatabase();
			account = accountDao.queryTempAccount();
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when getTempAccount : " + e.getMessage());
		} finally {
			closeDatabase();
		}

		return account;
	}

    /**
     * 获取登录过的账号列表
     */
    public final synchronized List<Account> getAccountList() {
        // Stays null on error, so callers can tell an error apart from an empty list.
        List<Account> list = null;
        try {
            openDatabase();
            list = accountDao.queryAccountList(context);
        } catch (java.sql.SQLException e) {
            Log.e("DatabaseManager", "error when getAccountList : " + e.getMessage());
        } finally {
            closeDatabase();
        }

        return list;
    }

	/**
	 * 删除账号
	 */
	public final boolean deleteAccount(int userId) {
		boolean success = false;
		try {
			openDatabase();
			database.beginTransaction();
			int count = accountDao.deleteByUserId(userId);
			// With no account row for the userId, nothing is committed and false comes back; the
			// token delete below is not tried.
			if (count <= 0) {
				return false;
			}

			// Removes the token only for the current appId; tokens the user holds under other
			// appIds remain.
			tokenDao.deleteByUserIdAndAppId(userId, AccountManager.getInstance().getAppId());

			database.setTransactionSuccessful();
			success = true;
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when deleteAccount : " + e.getMessage());
		} finally {
            if (database != null) {
                database.endTransaction();
            }
			closeDatabase();
		}
		
		return success;
	}
	
	/**
	 * 更新昵称
	 */
	public final boolean updateNickName(int userId, String nick) {
		boolean success = false;
		try {
			openDatabase();
			int count = accountDao.updateNick(userId, nick);
            if (count > 0) {
				success = true;
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when updateNickName : " + e.getMessage());
		} finally {
			closeDatabase();
		}
		
		return success;
	}

	/**
	 * 更新手机
	 */
	public final boolean updatePhone(Account account) {
		boolean success = false;
		try {
			openDatabase();
			int count = accountDao.updatePhone(account);
			if (count > 0) {
				success = true;
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when updatePhone : " + e.getMessage());
		} finally {
			closeDatabase();
		}

		return success;
	}

	/**
	 * 更新邮箱
	 */
	public final boolean updateEmail(Account account) {
		boolean success = false;
		try {
			openDatabase();
			int count = accountDao.updateEmail(account);
			if (count > 0) {
				success = true;
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when updateEmail : " + e.getMessage());
		} finally {
			closeDatabase();
		}

		return success;
	}


	
	/**
	 * 更新头像
	 */
	public final boolean updateAvatar(int userId, String avatar) {
		boolean success = false;
		try {
			openDatabase();
			int count = accountDao.updateAvatar(userId, avatar);
			if (count > 0) {
				success = true;
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when updateAvatar : " + e.getMessage());
		} finally {
			closeDatabase();
		}
		
		return success;
	}

	/**
     * 设置token过期
	 */
	public final boolean setTokenError(Account account) {
		boolean success = false;
		try {
			openDatabase();
			// Blanks the stored token in the current app's row and returns false when that user
			// has no such row.
			int count = tokenDao.updateToken(account.getUserId(), "");
			if (count > 0) {
				success = true;
			}
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when setTokenError : " + e.getMessage());
		} finally {
			closeDatabase();
		}
		
		return success;
	}
	
	/**
	 * 获取登录的账号信息
	 */
	public final synchronized Account getCurrentLoginAccount() {
		Account account = null;
		try {
			openDatabase();
            // The transaction groups the account and token reads. The null returns skip
            // setTransactionSuccessful, but nothing is written, so ending the transaction unmarked
            // loses nothing.
            database.beginTransaction();
			account = accountDao.queryCurrentLoginAccount();
			if (account == null) {
			    return null;
			}
			
			// The account is returned only when a token row exists for the current appId, with
			// that token copied onto it.
			UserToken token = tokenDao.queryByUserId(account.getUserId());
			if (token == null) {
			    return null;
			}
			
			account.setToken(token.getToken());
            database.setTransactionSuccessful();
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when getCurrentLoginAccount : " + e.getMessage());
			return null;
		} finally {
            if (database != null) {
                database.endTransaction();
            }
			closeDatabase();
		}
		
		return account;
	}
	
	/**
	 * 获取某个账号的token
	 */
	public final String getToken(int userId) {
		String token = null;
		try {
			openDatabase();
			UserToken tokenModel = tokenDao.queryByUserId(userId);
			if (tokenModel == null) {
				// Returns null both when no row exists and, through the catch, on a query error.
				return null;
			}
			
			token = tokenModel.getToken();
		} catch (java.sql.SQLException e) {
			Log.e("DatabaseManager", "error when getToken : " + e.getMessage());
		} finally {
			closeDatabase();
		}
		
		return token;
	}


	/**
	 * 退出登录
     */
	public final boolean setAccountLogout(Account account) {
        // Returns false without opening the database when no account is given.
        if (account == null) return false;

        boolean success = false;
        try {
            openDatabase();
            database.beginTransaction();
            int count = accountDao.setAccountLogout(account);

            if (count > 0) {
                success = true;

                // Runs only when a row was actually logged out, so that account becomes the
                // last-login one within the same transaction. The result reflects only the logout
                // count.
                accountDao.setLastLoginAccount(account);
            }
            database.setTransactionSuccessful();
        } catch (java.sql.SQLException e) {
            Log.e("DatabaseManager", "error when setAccountLogout : " + e.getMessage());
            success = false;
        } finally {
            if (database != null) {
                database.endTransaction();
            }
            closeDatabase();
        }

        return success;
    }

    /**
     * 获取上次登录账号
     */
    public final Account getLastLoginAccount() {
        Account account = null;
        try {
            openDatabase();
            database.beginTransaction();
            // Same lookup as getCurrentLoginAccount, but for the last-login row and subject to the
            // temp-account preference; an account with no token for the current appId yields null.
            account = accountDao.queryLastLoginAccount(context);
            if (account == null) {
                return null;
            }

            UserToken token = tokenDao.queryByUserId(account.getUserId());
            if (token == null) {
                return null;
            }

            account.setToken(token.getToken());
        } catch (java.sql.SQLException e) {
            Log.e("DatabaseManager", "error when getLastLoginAccount : " + e.getMessage());
            return null;
        } finally {
            if (database != null) {
                database.endTransaction();
            }
            closeDatabase();
        }

        return account;
    }
}
