package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.alretor.android.yandexphotos.data.DataManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class UploadPhotosActivityTest extends StandInTest {

    /**
     * Names ending in .png get a real 320x240 image; any other name gets a text file, a non-image
     * share the screen must drop.
     */
    private Uri shared(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        if (name.endsWith(".png")) {
            image(file, 320, 240);
        } else {
            new FileWriter(file).append("not an image").close();
        }
        return Uri.fromFile(file);
    }

    private static String feed(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Matches on each item's toString, returning -1 when none matches.
     */
    private static int indexOf(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sharedImagesUploadWithTheirOwnSettings() throws Exception {
        album("alice", "Forest", 0);
        File sea = album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        // bob has an empty token, and the users spinner is expected to hold only alice.
        saveUser("bob", "");
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(shared("a.png"));
        streams.add(shared("notes.txt"));
        streams.add(shared("b.png"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ActivityController<UploadPhotosActivity> controller = Robolectric.buildActivity(UploadPhotosActivity.class, share).setup();
        UploadPhotosActivity activity = controller.get();
        Spinner users = (Spinner) activity.findViewById(R.id.users);
        Spinner albums = (Spinner) activity.findViewById(R.id.albums);
        Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
        assertEquals(1, users.getCount());
        // notes.txt is not an image, so only a.png and b.png reach the gallery.
        assertEquals(2, gallery.getCount());
        // Albums load in the background, and the progress dialog going away marks the end.
        waitFor(() -> albums.getCount() == 2 && activity.progressDialog == null);
        albums.setSelection(indexOf(albums, "Sea"));

        EditText title = (EditText) activity.findViewById(R.id.title);
        Spinner access = (Spinner) activity.findViewById(R.id.access);
        CheckBox noComments = (CheckBox) activity.findViewById(R.id.disable_comments);
        CheckBox hideOriginal = (CheckBox) activity.findViewById(R.id.hide_original);
        // more is clicked before the per-photo fields are filled in.
        activity.findViewById(R.id.more).performClick();
        waitFor(() -> "a.png".equals(title.getText().toString()));
        title.setText("First");
        // Position 2 of access, which is read back as "private" below.
        access.setSelection(2);
        noComments.setChecked(true);
        // One idle so the edits are applied before the gallery moves on.
        waitFor(() -> true);
        gallery.setSelection(1);
        waitFor(() -> "b.png".equals(title.getText().toString()));
        // b.png starts without a.png's choices, so each image keeps its own settings.
        assertFalse(noComments.isChecked());
        hideOriginal.setChecked(true);
        // Back on a.png, its title, access and comments setting come back as they were set.
        gallery.setSelection(0);
        waitFor(() -> "First".equals(title.getText().toString()));
        assertEquals("private", access.getSelectedItem().toString());
        assertTrue(noComments.isChecked());
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());

        // Without markFinished the click gets the Lite version dialog instead, as the lite-dialog
        // test shows.
        DataManager.getInstance().markFinished();
        activity.findViewById(R.id.upload_button).performClick();
        // The screen closes at once while the uploads go on in the service.
        assertTrue(activity.isFinishing());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the service's summary notification, read from its android.text extra.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && "Uploads finished".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString()));
        assertEquals("Upload finished", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sea.list().length);
        String entries = feed(service.usersUrl() + "alice/album/Sea/photos/");
        // The first photo is saved under its new title First, not a.png.
        assertTrue(entries, entries.contains("<title>First</title>\n<link href=\"" + service.usersUrl() + "alice/photo/Sea/First.png/\" rel=\"self\"/>"));
        // Whitespace is collapsed first. The first photo has private access and comments off; the
        // second has public access with the original hidden.
        assertTrue(entries, entries.replaceAll("\\s+", " ").contains("<f:access value=\"private\"/> <f:xxx value=\"false\"/> <f:hide_original value=\"false\"/> <f:disable_comments value=\"true\"/>"));
        assertTrue(entries, entries.replaceAll("\\s+", " ").contains("<f:access value=\"public\"/> <f:xxx value=\"false\"/> <f:hide_original value=\"true\"/> <f:disable_comments value=\"false\"/>"));
        controller.destroy();

        // A later share preselects Sea, the album of the last upload.
        Intent again = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared("c.png"));
        UploadPhotosActivity next = Robolectric.buildActivity(UploadPhotosActivity.class, again).setup().get();
        Spinner nextAlbums = (Spinner) next.findViewById(R.id.albums);
        waitFor(() -> nextAlbums.getCount() == 2 && next.progressDialog == null);
        assertEquals("Sea", nextAlbums.getSelectedItem().toString());
    }

    @Test
    public void withoutTokenLoginForcesPrivateAccessAndOpensSignIn() throws Exception {
        saveUser("bob", "");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared("a.png"));
        UploadPhotosActivity activity = Robolectric.buildActivity(UploadPhotosActivity.class, share).setup().get();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // Without a token, the private-access box is checked and cannot be unchecked.
        CheckBox privateAccess = (CheckBox) login.findViewById(R.id.enable_private_access);
        assertTrue(privateAccess.isChecked());
        assertFalse(privateAccess.isEnabled());
        ((EditText) login.findViewById(R.id.user_login)).setText("bob");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // OK finishes the screen and opens the sign-in page with the login carried in its state
        // parameter.
        assertEquals("bob", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("state"));
    }

    @Test
    public void uploadWithoutTheKeyShowsLiteDialogWhoseYesOpensMarket() throws Exception {
        album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared("a.png"));
        UploadPhotosActivity activity = Robolectric.buildActivity(UploadPhotosActivity.class, share).setup().get();
        // alice has one album, so the list is loaded once it counts 1.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.albums)).getCount() == 1);
        activity.findViewById(R.id.upload_button).performClick();
        AlertDialog lite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lite version", shadowOf(lite).getTitle().toString());
        assertFalse(activity.isFinishing());
        lite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle so the click's work runs before the started intent is read.
        waitFor(() -> true);
        assertEquals("market://search?q=pname:org.alretor.android.yandexphotoskey", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals(0, new File(data, "alice/Sea").list().length);
    }

    @Test
    public void uploadForAnAccountWithNoAlbumsStaysOnTheScreen() throws Exception {
        // An account folder with no album folders in it.
        new File(data, "alice").mkdirs();
        saveUser("alice", token("alice"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared("a.png"));
        UploadPhotosActivity activity = Robolectric.buildActivity(UploadPhotosActivity.class, share).setup().get();
        waitFor(() -> activity.progressDialog == null);
        DataManager.getInstance().markFinished();
        activity.findViewById(R.id.upload_button).performClick();
        // With no album to upload to, the click leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyAnswerWithWrongValueLeavesTheLiteStatus() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.alretor.android.yandexphotos.PUT_KEY")
                .putExtra("org.alretor.android.yandexphotoskey.VALUE", "forged"));
        // The broadcast is handled in the background; the checker's log entry EC003 marks the end
        // of the check.
        waitFor(() -> ShadowLog.getLogsForTag("YandexPhotosKeyChecker").stream().anyMatch(log -> log.msg.equals("EC003")));
        // The wrong value leaves the status at 0.
        assertEquals(0, DataManager.getInstance().getStatus());
    }
}
