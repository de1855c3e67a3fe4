/*
 * Robolectric tests of LanravoAccountManager through its public calls. Most tests save with one
 * manager and check through a fresh getInstance, so the assertions cover what survived in storage.
 * The last three tests check where the file lives and what happens when it cannot be decrypted.
 */
package com.lanravo.sso.LanravoAccount;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LanravoAccountManagerTest {
    private Application app;
    private LanravoAccountManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is set before any manager exists. The last test changes it to make the saved file
        // unreadable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        manager = LanravoAccountManager.getInstance(app);
    }

    private LanravoAccount save(String name, String password) {
        LanravoAccount account = manager.createAccount(name, "coppa", app);
        // addAccount returns false when it refuses an account, so a failed save stops the test
        // here.
        assertTrue(manager.addAccount(account, password));
        return account;
    }

    private File[] storedFiles(File storageDirectory) {
        // Returns the files in the .lanravo_cache folder under the given directory. listFiles
        // gives null when that folder is missing, so each length check here needs the folder in
        // place.
        return new File(storageDirectory, ".lanravo_cache").listFiles();
    }

    @Test
    public void savesAnAccountForALaterInstance() {
        LanravoAccount account = save("Alice", "secret");
        // A new manager reading the same store must find the account by name with its user id
        // unchanged.
        assertEquals(account.getUserId(), LanravoAccountManager.getInstance(app).getAccountForName("Alice").getUserId());
    }

    @Test
    public void refusesANameAlreadySavedInAnotherCase() {
        save("Alice", "secret");
        // Names compare without case: ALICE is refused because Alice exists, the count stays 1,
        // and the first password is still found when looking up alice.
        assertFalse(manager.addAccount(manager.createAccount("ALICE", "coppa", app), "other"));
        assertEquals(1, LanravoAccountManager.getInstance(app).getAccountCount());
        assertEquals("secret", manager.getPassword(manager.getAccountForName("alice")));
    }

    @Test
    public void listsAndLooksUpSavedAccounts() {
        LanravoAccount alice = save("Alice", "a");
        save("Bob", "b");
        LanravoAccountManager later = LanravoAccountManager.getInstance(app);
        assertEquals(2, later.getAccountCount());
        // Accounts come back in the order they were saved, so Alice is at index 0.
        assertEquals("Alice", later.getAccounts().get(0).getName());
        LanravoAccount bob = later.getAccountForName("bOB");
        assertEquals("Bob", bob.getName());
        assertEquals("b", later.getPassword(bob));
        assertEquals(alice.getUserId(), later.getUserId(later.getAccountForName("alice")));
        assertNull(later.getAccountForName("Carol"));
    }

    @Test
    public void renamesAnAccount() {
        LanravoAccount account = save("Alice", "a");
        assertTrue(manager.renameAccount(account, "Alicia"));
        LanravoAccountManager later = LanravoAccountManager.getInstance(app);
        assertNull(later.getAccountForName("Alice"));
        assertEquals(account.getUserId(), later.getAccountForName("alicia").getUserId());
        // Renaming null returns false instead of throwing.
        assertFalse(later.renameAccount(null, "Nobody"));
    }

    @Test
    public void changesThePassword() {
        LanravoAccount account = save("Alice", "old");
        manager.setPassword(account, "new");
        assertEquals("new", LanravoAccountManager.getInstance(app).getAccountForName("Alice").getPassword());
    }

    @Test
    public void deletesAnAccount() {
        LanravoAccount account = save("Alice", "a");
        save("Bob", "b");
        assertTrue(manager.deleteAccount(account));
        LanravoAccountManager later = LanravoAccountManager.getInstance(app);
        assertNull(later.getAccountForName("Alice"));
        assertEquals(1, later.getAccountCount());
        // A second delete of the same account returns false because no stored account has its user
        // id any more.
        assertFalse(later.deleteAccount(account));
    }

    @Test
    public void keepsTheFileEncryptedInTheFilesDirWithoutStoragePermissions() throws Exception {
        // Only write permission is granted here. hasPermissions needs both, so the file must go to
        // getFilesDir.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertFalse(manager.hasPermissions());
        save("Alice", "secret");
        File[] files = storedFiles(app.getFilesDir());
        assertEquals(1, files.length);
        String content = new String(Files.readAllBytes(files[0].toPath()));
        // Neither the name nor the password appears in the file text, which shows the content is
        // encrypted.
        assertFalse(content.contains("Alice"));
        assertFalse(content.contains("secret"));
    }

    @Test
    public void keepsTheFileInDocumentsWithBothStoragePermissions() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        assertTrue(manager.hasPermissions());
        save("Alice", "secret");
        // With both permissions the file goes to the public Documents folder and none is left in
        // the app's files folder.
        assertEquals(1, storedFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)).length);
        assertEquals(0, storedFiles(app.getFilesDir()).length);
    }

    @Test
    public void dropsAFileThatCannotBeDecryptedAndStartsEmpty() {
        save("Alice", "secret");
        // After ANDROID_ID changes, a later manager cannot decrypt the file. The test expects it
        // to delete the file and start with no accounts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another device");
        assertEquals(0, LanravoAccountManager.getInstance(app).getAccountCount());
        assertEquals(0, storedFiles(app.getFilesDir()).length);
    }
}
