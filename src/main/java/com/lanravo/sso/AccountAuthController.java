/*
 * Each getInstance call wraps LanravoAccountManager.getInstance(context) in a new controller. The
 * controller keeps no state of its own, so its list and count are whatever the manager reports at
 * call time.
 */
package com.lanravo.sso;

import android.content.Context;

import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;

import java.util.ArrayList;

//hands the saved accounts of LanravoAccountManager to the account picker
public class AccountAuthController {
    private final LanravoAccountManager accountManager;

    private AccountAuthController(LanravoAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public static AccountAuthController getInstance(Context context) {
        return new AccountAuthController(LanravoAccountManager.getInstance(context));
    }

    public ArrayList<LanravoAccount> getLanravoAccounts() {
        return accountManager.getAccounts();
    }
    public int getAccountCount() {
        return accountManager.getAccountCount();
    }
}
