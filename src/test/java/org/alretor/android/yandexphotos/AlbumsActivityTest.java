/*
 * Drives AlbumsActivity under Robolectric against albums and accounts prepared through the base
 * class helpers album, saveUser, openAlbum and waitFor. Each test seeds data first, builds the
 * activity, then acts through the login dialog, the context menu or the options menu. It polls
 * with waitFor because the list and the dialogs change on background work after each action
 * returns. The sign-in tests chain two activity instances: the first finishes after starting a
 * browser intent, and a second one, built from a redirect intent, stores the token. Controllers
 * are destroyed at the end of each test.
 */
package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.InfoDbHelper;
import org.alretor.android.yandexphotos.data.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import photoservice.PhotoService;

public class AlbumsActivityTest extends StandInTest {

    /**
     * Fills the latest dialog, looked up by field ids and so expected to be the login dialog, with
     * the name and the private-access choice. It returns the dialog so the caller decides which
     * button to press.
     */
    private static AlertDialog login(String name, boolean privateAccess) {
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_login)).setText(name);
        ((CheckBox) login.findViewById(R.id.enable_private_access)).setChecked(privateAccess);
        return login;
    }

    /**
     * Scans every row for a User with exactly that name and returns its position. Album rows are
     * skipped by the instanceof check, so the index counts the albums listed before the account.
     */
    private static int indexOf(AlbumsListAdapter adapter, String user) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof User && ((User) adapter.getItem(i)).getName().equals(user)) {
                return i;
            }
        }
        // Callers poll on -1 to wait until the account's row is listed again.
        return -1;
    }

    @Test
    public void firstStartSavesAccountAndAsksForItsAlbums() throws Exception {
        // No account is saved yet, so setup leaves the login dialog as the latest dialog for
        // login() to fill.
        album("alice", "Sea", 2);
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        AlbumsActivity activity = controller.get();
        // The spaces around the name check that it is trimmed: the account is looked up below as
        // plain "alice".
        login(" alice ", false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two rows: the user row at 0 and its one album row at 1.
        waitFor(() -> activity.adapter.getCount() == 2);
        // Without private access the account is saved with an empty password.
        assertEquals("", DataAccess.getUser(activity, "alice").getPassword());
        assertEquals("Sea", ((Album) activity.adapter.getItem(1)).getName());
        controller.destroy();
    }

    @Test
    public void cancelOnLoginWithoutAccountClosesScreen() {
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        // Cancelling with no saved account finishes the screen; the finish can come after the
        // click returns, hence the wait.
        login("", false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void privateAccessOpensSignInAndRedirectSavesEncryptedToken() throws Exception {
        album("alice", "Sea", 1);
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        login("alice", true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With private access the activity launches a browser and finishes instead of loading
        // albums.
        waitFor(() -> controller.get().isFinishing());
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The account name travels as the state parameter, so the redirect can tell which account
        // the token belongs to.
        assertEquals("alice", browser.getData().getQueryParameter("state"));
        controller.destroy();

        // The token and the state come in the URI fragment after REDIRECT, and a fresh activity
        // receives them as its launch intent.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(PhotoService.REDIRECT + "#access_token=tok123&state=alice"));
        ActivityController<AlbumsActivity> back = Robolectric.buildActivity(AlbumsActivity.class, redirect).setup();
        // DataAccess hands the token back in plain form, tok123.
        assertEquals("tok123", DataAccess.getUser(back.get(), "alice").getPassword());
        // Reads the users table directly, bypassing DataAccess, and checks that column 1 does not
        // hold the token text as written.
        Cursor stored = new InfoDbHelper(back.get()).getReadableDatabase().query("users", InfoDbHelper.userColumns, "user=?", new String[] {"alice"}, null, null, null);
        assertTrue(stored.moveToFirst());
        assertFalse(stored.getString(1).contains("tok123"));
        stored.close();
        back.destroy();
    }

    @Test
    public void contextMenuDeletesPrivateAccessOrAccount() throws Exception {
        // alice has a token and bob has none, which decides how many context menu items each
        // account offers.
        saveUser("alice", "tok");
        saveUser("bob", "");
        album("alice", "Sea", 1);
        album("bob", "Trip", 1);
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        AlbumsActivity activity = controller.get();
        // Four rows: two user rows, each followed by one album row.
        waitFor(() -> activity.adapter.getCount() == 4);

        // The long click records the row the menu acts on; onCreateContextMenu is then called
        // directly on a fresh ContextMenuBuilder so its items can be counted.
        activity.onItemLongClick(activity.getListView(), null, indexOf(activity.adapter, "alice"), 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(), null);
        // An account with a token offers two items, and item 1 drops private access, leaving an
        // empty password.
        assertEquals(2, menu.size());
        activity.onContextItemSelected(menu.getItem(1));
        assertEquals("", DataAccess.getUser(activity, "alice").getPassword());

        // The list may be rebuilt after that change, so bob's position is looked up only once his
        // row is back.
        waitFor(() -> indexOf(activity.adapter, "bob") != -1);
        activity.onItemLongClick(activity.getListView(), null, indexOf(activity.adapter, "bob"), 0);
        menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(), null);
        // Without a token only one item remains, and it removes the account, so getUser returns
        // null.
        assertEquals(1, menu.size());
        activity.onContextItemSelected(menu.getItem(0));
        assertNull(DataAccess.getUser(activity, "bob"));
        controller.destroy();
    }

    @Test
    public void aboutShowsManifestVersion() {
        saveUser("alice", "");
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), about.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        // The info text must match exactly, leading space included.
        assertEquals(" Photos, version 1.0", ((TextView) info.findViewById(R.id.info_text)).getText().toString());
        controller.destroy();
    }

    /**
     * Builds a fresh row view, with no recycled view, and reads one TextView from it, so the check
     * does not depend on which rows are on screen.
     */
    private static String row(AlbumsActivity activity, int position, int id) {
        View row = activity.adapter.getView(position, null, activity.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until an alert is shown, presses the given button, waits for the activity to finish
     * and returns the intent it started.
     */
    private static Intent answerOf(int dialogButton, AlbumsActivity activity) {
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(dialogButton).performClick();
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void accountsListTheirAlbumsAndRefreshReloads() throws Exception {
        // Five rows come out: each user row is followed by its own albums, so alice's two albums
        // fill positions 1 and 2 and bob's starts at 3.
        saveUser("alice", "");
        saveUser("bob", "");
        album("alice", "Sea", 2);
        album("alice", "Forest", 0);
        album("bob", "Trip", 1);
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        AlbumsActivity activity = controller.get();
        waitFor(() -> activity.adapter.getCount() == 5);
        assertEquals("alice", row(activity, 0, R.id.user_title));
        assertEquals("Sea", row(activity, 2, R.id.album_title));
        // The counter shows the photo count passed to album(), here 2.
        assertEquals("Photos: 2", row(activity, 2, R.id.counter));
        assertTrue(row(activity, 2, R.id.date).startsWith("20"));
        assertEquals("bob", row(activity, 3, R.id.user_title));
        assertEquals("Trip", row(activity, 4, R.id.album_title));

        // Refresh empties the adapter at once, hence 0 right after the click, then reloads all
        // five rows in the background.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(0, activity.adapter.getCount());
        waitFor(() -> activity.adapter.getCount() == 5);
        controller.destroy();
    }

    @Test
    public void unknownAccountGivesNoUserError() {
        // zed is saved locally but no album folder was made for it, so loading ends in an alert
        // naming the account.
        saveUser("zed", "");
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Account not found: zed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.destroy();
    }

    @Test
    public void protectedAlbumWithoutTokenOffersSignIn() throws Exception {
        saveUser("alice", "");
        // The .protected marker in the album folder makes the album need sign-in, and the grid
        // finishes with an offer to sign in.
        new File(album("alice", "Secret", 1), ".protected").createNewFile();
        GridActivity grid = openAlbum("Secret");
        waitFor(grid::isFinishing);
        assertEquals("Access denied. Sign in?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Answering yes starts the sign-in page, with the account in its state parameter.
        Intent signIn = answerOf(DialogInterface.BUTTON_POSITIVE, albums);
        assertEquals("alice", signIn.getData().getQueryParameter("state"));
    }

    @Test
    public void protectedAlbumWithExpiredTokenOffersSignInAgain() throws Exception {
        // A token the service never issued is reported as expired, with the same offer to sign in
        // again.
        saveUser("alice", "never-issued");
        new File(album("alice", "Secret", 1), ".protected").createNewFile();
        GridActivity grid = openAlbum("Secret");
        waitFor(grid::isFinishing);
        // The alert appears after the grid has finished, so it is awaited separately.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("The access token has expired. Sign in again?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent signIn = answerOf(DialogInterface.BUTTON_POSITIVE, albums);
        assertEquals("alice", signIn.getData().getQueryParameter("state"));
    }

    @Test
    public void signInRoundTripOpensProtectedAlbum() throws Exception {
        // No account is saved, so the login dialog comes up first.
        new File(album("alice", "Secret", 2), ".protected").createNewFile();
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        login("alice", true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
        Uri page = shadowOf(controller.get()).getNextStartedActivity().getData();
        controller.destroy();

        // Requests the authorize page with the query the browser intent carried; redirects are not
        // followed, so the 302 and its Location header can be read.
        HttpURLConnection signIn = (HttpURLConnection) new URL(service.base() + "authorize?" + page.getEncodedQuery()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        // The Location carries the redirect URI with the issued token, and an activity launched
        // from it saves the token for alice.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location")));
        Robolectric.buildActivity(AlbumsActivity.class, redirect).setup();

        GridActivity grid = openAlbum("Secret");
        // With the token saved, the protected album loads both photos instead of finishing.
        waitFor(() -> grid.photoAdapter.getCount() == 2);
        assertFalse(grid.isFinishing());
    }
}
