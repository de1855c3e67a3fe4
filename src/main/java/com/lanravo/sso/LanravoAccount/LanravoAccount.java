/*
 * Holds a name, coppaToken, password and a random user id set at creation. equals and hashCode use
 * only the user id, so copies still match after a rename or password change. The constructor takes
 * a Context but stores nothing from it.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;

import java.util.UUID;

//a saved sign-in account; Gson writes its fields into the accounts file, so it keeps no Context
public class LanravoAccount {
    String name;
    private String coppaToken;
    private String password;
    private String userId;

    public LanravoAccount(String accountName, String coppaToken, Context context) {
        this.name = accountName;
        this.coppaToken = coppaToken;
        // Each new account gets a new random UUID, so two accounts made with the same name are
        // still unequal.
        this.userId = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return password;
    }
    public String getUserId() {
        return userId;
    }

    //the store re-reads its file, so the same account may stand in several objects: its user id tells it
    @Override
    public boolean equals(Object other) {
        return other instanceof LanravoAccount && userId.equals(((LanravoAccount) other).userId);
    }
    @Override
    public int hashCode() {
        return userId.hashCode();
    }
}
