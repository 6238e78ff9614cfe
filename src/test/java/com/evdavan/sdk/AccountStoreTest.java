/*
 * Checks how saved accounts and their tokens behave in the local store under Robolectric. It
 * covers saving, reloading as the current account, tokens scoped to the app id set by initAppInfo,
 * logout, deletion, and trimming guest accounts to the newest one. Each test calls clearStore
 * first so that rows left by the other test do not count.
 */
package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    @Test
    public void loggedInAccountIsStoredWithItsTokenListedRememberedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.getInstance();
        manager.initAppInfo(context, 7, "key", 1);
        DatabaseManager db = DatabaseManager.getInstance(context);
        Account user = new Account();
        user.setUserId(1001);
        user.setUserName("tester");
        user.setPlatform((short) 0);
        user.setToken("token-1001");

        // as LocalLoginFragment saves a first-time login on a fresh install
        TestSupport.clearStore(context);
        AccountStore.saveAccount(context, user);

        // Drops the cached account so that getCurrentAccount has to read it back from storage.
        manager.setCurrentAccount(null);
        Account current = manager.getCurrentAccount(context);
        assertEquals(1001, current.getUserId());
        assertEquals("token-1001", current.getToken());
        List<Account> accounts = db.getAccountList();
        assertEquals(1, accounts.size());
        assertEquals("tester", accounts.get(0).getUserName());

        // the token belongs to this app id only
        manager.initAppInfo(context, 8, "key", 1);
        assertNull(db.getToken(1001));
        manager.initAppInfo(context, 7, "key", 1);

        // logging out makes it the account the picker preselects
        assertTrue(db.setAccountLogout(current));
        // After logout, the last-account lookup still returns the account together with its token.
        Account last = AccountStore.getLastAccount(context);
        assertEquals(1001, last.getUserId());
        assertEquals("token-1001", last.getToken());

        assertTrue(db.deleteAccount(1001));
        assertNull(db.getToken(1001));
        // Deleting removes both the token and the list entry.
        assertTrue(db.getAccountList().isEmpty());
    }

    @Test
    public void aNewGuestAccountReplacesTheOtherGuestAccounts() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager.getInstance().initAppInfo(context, 7, "key", 1);
        DatabaseManager db = DatabaseManager.getInstance(context);
        TestSupport.clearStore(context);
        for (int userId = 2001; userId <= 2002; userId++) {
            Account guest = new Account();
            guest.setUserId(userId);
            // Platform -1 is how this test builds its guest accounts, the kind that
            // deleteOtherTempAccounts trims.
            guest.setPlatform((short) -1);
            guest.setToken("token-" + userId);
            AccountStore.saveAccount(context, guest);
        }

        // Keeps only guest 2002, so the token for 2001 is gone and 2002 is the guest returned.
        assertTrue(db.deleteOtherTempAccounts(2002));
        assertNull(db.getToken(2001));
        assertEquals(2002, db.getTempAccount().getUserId());
    }
}
