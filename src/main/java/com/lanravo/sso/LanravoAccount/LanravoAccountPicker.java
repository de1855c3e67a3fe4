/*
 * Builds an AlertDialog that lists the saved accounts, taken from AccountAuthController, through
 * AccountPickerAdapter, and reports the outcome through AccountPickerHandler. The adapter
 * callbacks and the dialog buttons share two one-element arrays: one holds the dialog so the
 * callbacks can dismiss it, and the other holds the account last tapped. Select passes that
 * account, while Not Now and cancelling pass null. A deletion closes the dialog and either reopens
 * it with the updated list or passes null when no accounts remain.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.lanravo.sso.AccountAuthController;

import java.util.ArrayList;

//shows a dialog to pick one of the saved accounts
public class LanravoAccountPicker {
    public interface AccountPickerHandler {
        /**
         * Receives the chosen account, or null when the user declines, cancels, selects without
         * tapping an account, or deletes the last account.
         */
        void completion(LanravoAccount completedAccountOrNull);
    }

    public static void displayAccountPicker(final Context context, final AccountPickerHandler onFinish) {

        final ArrayList<LanravoAccount> accounts = AccountAuthController.getInstance(context).getLanravoAccounts();

        // One-element arrays let the anonymous classes below read and change values after they are
        // created, since captured locals must be effectively final. shownDialog is filled once
        // show() returns.
        final AlertDialog[] shownDialog = new AlertDialog[1];
        final LanravoAccount[] lastSelectedAccount = new LanravoAccount[1];

        AccountPickerAdapter adapter = new AccountPickerAdapter(context, accounts, new AccountPickerAdapter.AccountPickerAdapterHandler() {
            @Override
            public void onSelected(LanravoAccount account, RadioButton btn, RadioButton lastBtn) {

                // The adapter passes the previously checked button so that only one radio button
                // stays checked; either button may be null.
                if (lastBtn != null) {
                    Log.d("Account", "Unselecting last currentButton: "+lastBtn);
                    lastBtn.setChecked(false);
                }
                Log.d("Account", "Selecting account: "+account);
                Log.d("Account", "Selecting currentButton: "+btn);
                if (btn != null) {
                    btn.setChecked(true);
                }

                // Only a tap sets the result. The item that setSingleChoiceItems checks at the
                // start does not, so pressing Select before any tap passes null.
                lastSelectedAccount[0] = account;
            }

            @Override
            public void onDeleted() {
                //if this account has been deleted the list will have changed behind the scenes already
                shownDialog[0].dismiss();
                //if there are more accounts, show the picker again with the updated list
                int accountCount = AccountAuthController.getInstance(context).getAccountCount();
                // Each redisplay fetches the accounts again and builds a new dialog with fresh
                // arrays.
                if (accountCount > 0) {//pick again...
                    LanravoAccountPicker.displayAccountPicker(context, onFinish);
                }
                else {
                    onFinish.completion(null);
                }
            }
        });
        shownDialog[0] = new AlertDialog.Builder(context)
                .setTitle("Use Saved Account?")
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("AP:", "Selected Account"+whichButton);
                    }
                })
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("AP:", "Dismissed");
                        // dismiss does not fire the cancel listener, so completion runs only once
                        // on this path.
                        onFinish.completion(null);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //return the selected account, or null if none was selected
                        Log.d("AP:", "Tapped Okay with selected account");
                        onFinish.completion(lastSelectedAccount[0]);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs when the dialog is cancelled, for example with the back button, instead
                    // of being closed by a button, so null is reported here.
                    public void onCancel(DialogInterface dialog) {
                        Log.d("AP:", "Canceled");
                        onFinish.completion(null);
                    }
                })
                .show();
    }
}
