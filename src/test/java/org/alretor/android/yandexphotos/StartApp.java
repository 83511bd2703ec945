/*
 * Launches AlbumsActivity from a launcher intent and, when a login is given, signs in through the
 * login dialog. It then waits for loading to finish and prints the action bar title, a line per
 * list row, and any dialog still showing.
 */
package org.alretor.android.yandexphotos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the launcher, AlbumsActivity, under Robolectric, and prints what
 * its first screen shows. Not part of the test suite; the README's start command runs it.
 * -Dyandexphotos.api gives the service's users address, -Dlogin types an account into the login
 * dialog and presses OK, as a user would on a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, launcher).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String login = System.getProperty("login");
        // The login is only typed in if a dialog is up when the screen starts.
        if (login != null && dialog != null && dialog.isShowing()) {
            ((EditText) dialog.findViewById(R.id.user_login)).setText(login);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Up to 300 rounds of 100 ms, about 30 seconds. It goes on while a progress dialog exists,
        // or while a login was given and the login dialog is still the latest, since && binds
        // before ||.
        for (int i = 0; i < 300 && (activity.progressDialog != null || ShadowDialog.getLatestDialog() == dialog && login != null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle so that work posted during the last round shows in the rows.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getActionBar().getTitle());
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            View row = activity.adapter.getView(i, null, activity.getListView());
            // A row counts as an account when its user_entry view is visible; album rows are
            // indented four spaces and list title, date and counter.
            boolean user = row.findViewById(R.id.user_entry).getVisibility() == View.VISIBLE;
            StringBuilder line = new StringBuilder(user ? "" : "    ");
            for (int id : user ? new int[] {R.id.user_title} : new int[] {R.id.album_title, R.id.date, R.id.counter}) {
                line.append(((TextView) row.findViewById(id)).getText()).append("  ");
            }
            System.out.println(line);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing()) {
            TextView message = shown.findViewById(android.R.id.message);
            // The message is appended only when the dialog has a non-empty one.
            System.out.println("[dialog] " + shadowOf(shown).getTitle() + (message != null && message.length() > 0 ? ": " + message.getText() : ""));
        }
    }
}
