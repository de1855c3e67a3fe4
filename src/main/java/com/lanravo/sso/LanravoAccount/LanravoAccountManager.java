/*
 * Stores a list of LanravoAccount objects as Gson JSON, encrypted by CryptoUtil with the device's
 * ANDROID_ID as the key, inside a hidden .lanravo_cache folder. One shared instance holds the list
 * in storedAccounts. Every public change edits that list and calls synchronizeToFile to write it,
 * and that method ends by calling synchronizeFromFile, so the list is always rebuilt from disk as
 * new objects. Reads and writes always go to the most recently modified file in the folder. A
 * fresh, randomly named file is made when the folder is empty or the newest file cannot be
 * written.
 */
package com.lanravo.sso.LanravoAccount;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.security.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

//this class keeps the saved accounts in an encrypted file on the device
public class LanravoAccountManager {

    private static final String prefix = ".cache-z";
    private static final String suffix = ".txt";
    private Context mContext;
    private ArrayList<LanravoAccount> storedAccounts;
    private static CryptoUtil crypt;

    private static LanravoAccountManager instance;
    /**
     * The constructor runs only on the first call, but every call swaps in the given context and
     * reloads the list from disk, so callers always start from what the file holds.
     */
    public static LanravoAccountManager getInstance(Context context) {
        if (instance == null) {instance = new LanravoAccountManager(context);}
        instance.mContext = context;
        instance.synchronizeFromFile();
        return instance;
    }

    private LanravoAccountManager(Context context) {
        mContext = context;
        storedAccounts = new ArrayList<>();
        try {
            crypt = new CryptoUtil();
        } catch (Exception e) {
            Log.d("Accounts", "Cannot initialize crypto library: " + e);
        }
    }

    /**
     * Changes only the name, and unlike addAccount it does not check whether another account
     * already uses newName. If no stored entry equals the account, the file is rewritten without
     * the change, yet true is still returned.
     */
    public boolean renameAccount(LanravoAccount account, String newName) {
        if (account == null) {
            Log.d("Accounts", "renameAccount received null for account");
            return false;
        }
        account.name = newName;
        replaceStoredCopy(account);
        synchronizeToFile();
        return true;
    }

    /**
     * Reloads first, then returns a shallow clone. Adding or removing items in the returned list
     * leaves storedAccounts alone, but the account objects inside are the same ones.
     */
    public ArrayList<LanravoAccount> getAccounts() {
        synchronizeFromFile();
        return (ArrayList<LanravoAccount>)storedAccounts.clone();
    }
    /**
     * Removes by equals from the list as last loaded, with no reload first. The return value says
     * whether anything matched, and the file is rewritten either way.
     */
    public boolean deleteAccount(LanravoAccount account) {
        boolean wasRemoved = storedAccounts.remove(account);
        synchronizeToFile();
        return wasRemoved;
    }
    /**
     * findByName reloads the list and compares names ignoring case, so "Home" is refused when
     * "home" is already saved. In that case false is returned and nothing is written; the password
     * is set only on success.
     */
    public boolean addAccount(LanravoAccount account, String password) {
        boolean couldAdd = findByName(account.getName()) == null;
        if (couldAdd) {
            account.setPassword(password);
            storedAccounts.add(account);
            synchronizeToFile();
        }
        return couldAdd;
    }
    /**
     * Like renameAccount, this updates the caller's object and copies it over the equal stored
     * entry before writing.
     */
    public void setPassword(LanravoAccount account, String password) {
        account.setPassword(password);
        replaceStoredCopy(account);
        synchronizeToFile();
    }
    //every synchronize reads new objects from the file: the stored copy of this account takes its changes
    private void replaceStoredCopy(LanravoAccount account) {
        // indexOf relies on LanravoAccount.equals, and only the first equal entry is replaced.
        int index = storedAccounts.indexOf(account);
        if (index >= 0) {
            storedAccounts.set(index, account);
        }
    }
    public String getPassword(LanravoAccount account) {
        return account.getPassword();
    }
    public String getUserId(LanravoAccount account) {
        return account.getUserId();
    }
    public LanravoAccount getAccountForName(String name) {
        return findByName(name);
    }
    /**
     * Only builds the object; it is not stored until it is passed to addAccount.
     */
    public LanravoAccount createAccount(String accountName, String coppaToken, Context context) {
        return new LanravoAccount(accountName, coppaToken, context);
    }
    /**
     * Returns the size of the list as last loaded, without reloading.
     */
    public int getAccountCount() {
        return storedAccounts.size();
    }
    /**
     * Scans every entry and keeps the last case-insensitive match, so if two names differ only in
     * case, the later one is returned. A null name throws NullPointerException at toLowerCase
     * whenever the list is not empty.
     */
    private LanravoAccount findByName(String name) {
        synchronizeFromFile();
        LanravoAccount foundAccount = null;
        for (LanravoAccount account : storedAccounts) {
            if (account.getName().toLowerCase().equals(name.toLowerCase())) {
                foundAccount = account;
            }
        }
        return foundAccount;
    }

    //This file might not exist or return null.
    private File getLastModifiedFile(File dir) {
        File lastModifiedFile = null;
        final File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable directory, and an empty folder also
        // leads to a null result below.
        if (files == null) {
            Log.d("Account", "getLastModifiedFile: Attempted to return the last modified file from a null list");
            return lastModifiedFile;
        }
        if (files.length > 0) {
            if (files.length > 1) {
                //newest first
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File fileA, File fileB) {
                        // Comparing B to A sorts in descending order. With times 100 for A and 300
                        // for B the result is positive, so B, the newer file, goes first and
                        // files[0] ends up as the newest.
                        return Long.valueOf(fileB.lastModified()).compareTo(fileA.lastModified());
                    }
                });
            }
            lastModifiedFile = files[0];
            Log.d("Account", "getLastModifiedFile: "+lastModifiedFile.lastModified());
        }
        return lastModifiedFile;
    }

    private File getReadableAccountsFile() {
        File storageDirectory = this.getStorageDirectory();
        File lanravoDirectory = new File(storageDirectory.getAbsolutePath(), ".lanravo_cache");
        // mkdirs returns false when the folder already exists or cannot be made, so the logged
        // flag says nothing about whether the folder is present.
        boolean lanravoDirCreated = lanravoDirectory.mkdirs();
        Log.d("Account", "get readable file LanravoDirectory, didCreate? "+lanravoDirCreated);
        File readfile = getLastModifiedFile(lanravoDirectory);
        // With no file in the folder, an empty one is created. If decrypting its empty content
        // throws, synchronizeFromFile deletes it again.
        if (readfile == null) {
            Log.d("Account", "Readable file does not exist, create: "+readfile);
            readfile = createWritableFile(lanravoDirectory, null);
        }
        return readfile;
    }

    private File createWritableFile(File lanravoDirectory, File oldFile) {
        //if there's a new file we need to move any old data into it.
        String filename = prefix + UUID.randomUUID().toString() + suffix;
        // The UUID keeps every name distinct, so a new file never overwrites an old one. The old
        // file stays in place, and the copied-in data gives the new file the newest timestamp, so
        // later lookups select it.
        File newFile = new File(lanravoDirectory.getAbsolutePath(), filename);
        try {
            newFile.createNewFile();
        } catch (Exception e) {
            Log.d("Account", "Unable to create new file: "+newFile+" exception: "+e);
        }
        if (oldFile != null) {
            //we need to move ALL of the content from the old file to the new one to persist it.
            //NOTE: this means we need to preserve the exact password we used for the old encrypted files.
            String oldData = readFromFile(oldFile);

            if (oldData != null) {
                writeToFile(newFile, oldData);//this copies the contents from the old into the newfile...
            }
        }
        return newFile;
    }

    private File getWritableAccountsFile(boolean force) {

        File documentsDirectory = this.getStorageDirectory();
        File lanravoDirectory = new File(documentsDirectory.getAbsolutePath(), ".lanravo_cache");
        boolean lanravoDirCreated = lanravoDirectory.mkdirs();
        Log.d("Account", "get writable file LanravoDirectory, didCreate? "+lanravoDirCreated);
        File writeFile = getLastModifiedFile(lanravoDirectory);
        // A new file is made when the folder is empty, when the newest file is not writable, or
        // when force is set. Where a newest file exists, its raw, still-encrypted content is
        // carried over first.
        if (writeFile == null || !(writeFile.canWrite()) || force) {
            //we need to move ALL of the content from the old file to the new one to persist it.
            Log.d("Account", "Unable to write, or does not exist, create: "+writeFile);
            writeFile = createWritableFile(lanravoDirectory, writeFile);
        }
        return writeFile;

    }

    private File getStorageDirectory() {
        File storageDirectory = null;
        // Permission decides the folder, so the Documents copy and the private copy are separate
        // stores; only the location that is current at the time of a call is read or written.
        if (hasPermissions()) {
            //this is the best user facing location
            storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            //this is private...
            storageDirectory = mContext.getFilesDir();
        }
        return storageDirectory;
    }

    public boolean hasPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        int allGranted = PackageManager.PERMISSION_GRANTED;
        // Stops at the first permission that is not granted, so true means both read and write are
        // granted.
        for(int x = 0; x < PERMISSIONS.length;x++) {
            String permission = PERMISSIONS[x];
            allGranted = ActivityCompat.checkSelfPermission(mContext, permission);
            if (allGranted != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * TypeToken keeps the generic element type that erasure would drop, so Gson builds
     * LanravoAccount objects rather than generic maps.
     */
    private static Type accountListType = new TypeToken<ArrayList<LanravoAccount>>(){}.getType();

    private void synchronizeToFile() {

        // Serializing before any file work means the JSON reflects the list exactly as the caller
        // left it.
        String fileContents = new Gson().toJson(storedAccounts);
        File writableFile = getWritableAccountsFile(false);

        boolean didCopy = false;
        String encryptedFileContents = null;
        try {
            // ANDROID_ID is the encryption key, so the file decrypts only where the same id is
            // reported.
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            encryptedFileContents = crypt.encryptPassword(fileContents, deviceId);
        } catch (Exception e) {
            Log.d("Accounts", "Encrypt exception:" + e);
        }

        // If encryption threw, nothing is written, and the reload at the end replaces the
        // in-memory list with the file's older content.
        if (encryptedFileContents != null) {
            didCopy = writeToFile(writableFile, encryptedFileContents);
            Log.d("Accounts", "attempt synchronize write:"+didCopy);
            // writeToFile has already deleted the file it failed on. The forced call therefore
            // makes a fresh file, copies in the next newest file's content if there is one, and
            // then writes over it.
            if (didCopy == false) {
                Log.d("Accounts", "force create, and rewrite:");
                boolean forceDidWriteBack = writeToFile(getWritableAccountsFile(true), encryptedFileContents);
                Log.d("Accounts", "fall back success? "+forceDidWriteBack);
            }
        }

        //synchronize will always alloc a new account list array...
        synchronizeFromFile();

    }

    //if the file can't be read or decrypted, storedAccounts becomes a new arraylist with size 0.
    private void synchronizeFromFile() {
        // Always reads the newest file, so right after a successful write this is the file just
        // written.
        File readableFile = getReadableAccountsFile();
        String fileContent = readFromFile(readableFile);

        try {
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String decryptedContents = crypt.decryptPassword(fileContent, deviceId);
            // Gson returns new objects on every load, which is why account references held by
            // callers stop being list members after a reload.
            storedAccounts = new Gson().fromJson(decryptedContents, accountListType);
        } catch (Exception e) {
            //if we can't decrypt the contents of the file than destroy it...
            if (readableFile.exists()) {
                // Once the unreadable file is gone, the next load falls back to the next newest
                // file, or to a newly created empty one.
                readableFile.delete();
            }
            storedAccounts = new ArrayList<>();
            Log.d("Accounts", "Decrypt exception:" + e);
        }

    }
    private String readFromFile(File readableFile) {
        // The buffer size comes from the file length cast to int, and a single read call fills it.
        byte[] bytes = new byte[(int)readableFile.length()];

        try (FileInputStream in = new FileInputStream(readableFile)) {

            in.read(bytes);

        } catch (Exception e) {
            if (readableFile.exists()) {
                readableFile.delete();
            }
            Log.d("Accounts", "Read exception:" + e + " for file: " + readableFile);
        }
        // Bytes are decoded with the platform default charset, the same one writeToFile encodes
        // with, so the encrypted text survives the round trip on one device.
        return new String(bytes);
    }
    private boolean writeToFile(File writeableFile, String fileContent) {
        boolean succeeded = false;

        // Opening the stream truncates any existing content, so the file holds only the new text.
        try (FileOutputStream out = new FileOutputStream(writeableFile)) {
            byte[] bytes = fileContent.getBytes();
            out.write(bytes);
            succeeded = true;
        } catch (Exception e) {
            //closing the stream may fail after the write
            succeeded = false;
            // The file is deleted on any failure, and synchronizeToFile relies on this to move on
            // to a new file.
            if (writeableFile.exists()) {
                writeableFile.delete();
            }
            Log.d("Accounts", "Write exception:" + e + " for file: "+writeableFile);
        }
        return succeeded;
    }
}
