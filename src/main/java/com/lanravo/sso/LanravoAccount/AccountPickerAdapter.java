/*
 * Builds one horizontal row for each account in the list it is given. The radio button takes all
 * spare width and the delete button keeps its natural size. Clicks go out through
 * AccountPickerAdapterHandler: a selection reports the account with the clicked and the previous
 * button. A deletion removes the account through LanravoAccountManager and then calls onDeleted.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

//a row for each account in the picker: a radio button with its name, and a button that deletes it
public class AccountPickerAdapter extends BaseAdapter {
    public interface AccountPickerAdapterHandler {
        void onSelected(LanravoAccount account, RadioButton btn, RadioButton lastBtn);
        void onDeleted();
    }

    private final Context mContext;
    private final ArrayList<LanravoAccount> accounts;
    private final AccountPickerAdapterHandler handler;
    /**
     * The radio button clicked last across all rows. It is null until the first click and is then
     * handed to onSelected as lastBtn.
     */
    private RadioButton lastButton;

    public AccountPickerAdapter(Context context, ArrayList<LanravoAccount> accounts, AccountPickerAdapterHandler handler) {
        this.mContext = context;
        this.accounts = accounts;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }
    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when an account before them is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LanravoAccount account = accounts.get(position);
        final RadioButton radioButton = new RadioButton(mContext);
        radioButton.setText(account.getName());
        radioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The handler is called before lastButton moves, so it sees the previous button;
                // on the first click that is null. The adapter never unchecks a button itself;
                // that is left to the handler.
                handler.onSelected(account, radioButton, lastButton);
                lastButton = radioButton;
            }
        });
        Button deleteButton = new Button(mContext);
        deleteButton.setText("Delete");
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This removes the account from the stored accounts only. The list this adapter
                // holds still contains it, so onDeleted has to rebuild the view.
                LanravoAccountManager.getInstance(mContext).deleteAccount(account);
                handler.onDeleted();
            }
        });
        LinearLayout row = new LinearLayout(mContext);
        row.addView(radioButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(deleteButton);
        return row;
    }
}
