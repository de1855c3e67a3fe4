/*
 * Robolectric tests of LanravoAccountPicker.displayAccountPicker on a plain Activity, with Alice
 * and Bob saved in setUp. The callback appends whatever it is handed to handed. The main looper is
 * idled so dialogs show and callbacks run before each check. Rows are read as AccountPickerAdapter
 * builds them: child 0 is the radio button and child 1 is the delete button.
 */
package com.lanravo.sso.LanravoAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanravoAccountPickerTest {
    private Activity activity;
    /**
     * Collects every account the picker hands back, in order. A null entry means the picker closed
     * without a choice.
     */
    private final List<LanravoAccount> handed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        LanravoAccountManager manager = LanravoAccountManager.getInstance(activity);
        manager.addAccount(manager.createAccount("Alice", "coppa", activity), "a");
        manager.addAccount(manager.createAccount("Bob", "coppa", activity), "b");
    }

    private AlertDialog show() {
        LanravoAccountPicker.displayAccountPicker(activity, handed::add);
        return latestDialog();
    }

    private AlertDialog latestDialog() {
        // Idling runs the posted work, so the latest dialog is actually shown before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ViewGroup row(AlertDialog dialog, int position) {
        return (ViewGroup) dialog.getListView().getChildAt(position);
    }

    @Test
    public void picksASavedAccount() {
        AlertDialog dialog = show();
        assertEquals("Use Saved Account?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        ListView list = dialog.getListView();
        assertEquals(2, list.getChildCount());
        RadioButton alice = (RadioButton) row(dialog, 0).getChildAt(0);
        RadioButton bob = (RadioButton) row(dialog, 1).getChildAt(0);
        assertEquals("Bob", bob.getText());
        // Clicking Alice and then Bob leaves only Bob checked. This shows the picker clears the
        // previous button passed through onSelected.
        alice.performClick();
        bob.performClick();
        assertTrue(bob.isChecked());
        assertFalse(alice.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", handed.get(0).getName());
        // The handed account carries its stored password, not just its name.
        assertEquals("b", handed.get(0).getPassword());
    }

    @Test
    public void notNowAndCancelHandNull() {
        show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // "Not now" and a cancel each hand null, so handed ends with two null entries.
        show().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, null), handed);
    }

    @Test
    public void deletesFromThePickerAndShowsTheRest() {
        AlertDialog dialog = show();
        TextView delete = (TextView) row(dialog, 0).getChildAt(1);
        assertEquals("Delete", delete.getText());
        // Deleting closes the open dialog and shows a new one built from the accounts that remain.
        delete.performClick();
        assertFalse(dialog.isShowing());
        AlertDialog again = latestDialog();
        assertTrue(again.isShowing());
        assertEquals(1, again.getListView().getChildCount());
        assertNull(LanravoAccountManager.getInstance(activity).getAccountForName("Alice"));
        row(again, 0).getChildAt(1).performClick();
        assertEquals(0, LanravoAccountManager.getInstance(activity).getAccountCount());
        // Deleting the last account leaves the store empty and hands null to the callback exactly
        // once.
        assertEquals(Arrays.asList((LanravoAccount) null), handed);
    }
}
