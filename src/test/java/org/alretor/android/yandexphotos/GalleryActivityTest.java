/*
 * Exercises GalleryActivity, the single-photo view reached by tapping a thumbnail in GridActivity,
 * against albums prepared through the base class. openPhoto builds the grid, waits for the chosen
 * thumbnail, clicks it and builds the gallery from the intent the grid started. pickSize then
 * drives the size dialogs that both the download and the share menu items open. Download tests
 * poll the progress bar, the download dialog and the storage folder, and a DataManager listener
 * reports errorDownload events. The back key returns to the grid with the current position.
 */
package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.PhotoVariant;
import org.alretor.android.yandexphotos.util2.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GalleryActivityTest extends StandInTest {

    /**
     * The account must be saved before the album opens; the position is also passed as the item
     * id.
     */
    private GalleryActivity openPhoto(int position) throws Exception {
        saveUser("alice", "");
        GridActivity grid = openAlbum("Sea");
        waitFor(() -> loaded(grid, position));
        ((Gallery.OnItemClickListener) grid).onItemClick(null, null, position, position);
        // The next intent the grid started is the gallery's, and it is built into a running
        // activity.
        return Robolectric.buildActivity(GalleryActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
    }

    private static PhotoData selected(GalleryActivity gallery) {
        // The Gallery's selected item is the PhotoData currently shown.
        return (PhotoData) ((Gallery) gallery.findViewById(R.id.gallery)).getSelectedItem();
    }

    /** Menu item, then the size picked from the list the dialog offers. */
    private static void pickSize(GalleryActivity gallery, int menuItem, String size) {
        // Clicks every offered item whose text equals the size; if none matches, nothing is
        // clicked and the caller's later wait times out.
        shadowOf(gallery).clickMenuItem(menuItem);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(sizes).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(size)) {
                shadowOf(sizes).clickOnItem(i);
            }
        }
    }

    @Test
    public void thumbnailOpensPhotoAtScreenVariantAndBackReturnsToGrid() throws Exception {
        album("alice", "Sea", 3);
        GalleryActivity gallery = openPhoto(2);
        // Position 2 of three photos shows as 3/3, so the counter is one-based.
        assertEquals("3/3", ((TextView) gallery.findViewById(R.id.counter)).getText().toString());
        assertEquals("p2", selected(gallery).getTitle());
        // For these photos the variant closest to 320x417 is the M one.
        String screenVariant = selected(gallery).findClosestUrl(320, 417);
        assertTrue(screenVariant.endsWith("/p2.png/M"));
        // The screen variant reaches the DataManager storage in the background.
        waitFor(() -> DataManager.getInstance().getStorage(gallery).get(screenVariant) != null);

        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent grid = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
        // The grid intent carries the gallery's position under currentPosition, here 2.
        assertEquals(2, grid.getIntExtra("currentPosition", -1));
    }

    @Test
    public void backFromAPhotoPastTheFirstScreenShowsItInTheGrid() throws Exception {
        // Forty photos and position 31 put the photo beyond the grid's first screen, so the grid
        // opened on return must scroll to it.
        album("alice", "Sea", 40);
        GalleryActivity gallery = openPhoto(31);
        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        waitFor(() -> view.getChildCount() > 0);
        // The message shows the visible range if the photo is not on screen.
        assertTrue(view.getFirstVisiblePosition() + ".." + view.getLastVisiblePosition(),
                view.getFirstVisiblePosition() <= 31 && 31 <= view.getLastVisiblePosition());
    }

    @Test
    public void savePhotoWritesItUnderItsTitleThenWithSizeSuffix() throws Exception {
        album("alice", "Sea", 1);
        GalleryActivity gallery = openPhoto(0);
        String folder = FileUtils.getStorageDirectory(gallery);
        pickSize(gallery, R.id.menu_download_image, "300x225");
        ProgressBar bar = (ProgressBar) gallery.downloadDialog.findViewById(R.id.current_download);
        // The first save is named after the photo title, p0, with .jpg.
        File saved = new File(folder + "p0.jpg");
        // Progress at 100 and a closed dialog mark a finished save.
        waitFor(() -> bar.getProgress() == 100 && !gallery.downloadDialog.isShowing());
        assertTrue(saved.length() > 0);

        pickSize(gallery, R.id.menu_download_image, "300x225");
        // Saving the same size again keeps the first file and adds the _300x225 suffix, with the
        // same length as the first file.
        File second = new File(folder + "p0_300x225.jpg");
        waitFor(() -> second.length() == saved.length() && !gallery.downloadDialog.isShowing());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // A 400x400 noise image with slowMillis at 20 keeps the transfer running long enough to
        // cancel it mid-way.
        File photo = noise(new File(album("alice", "Sea", 0), "noise.png"), 400);
        service.slowMillis = 20;
        GalleryActivity gallery = openPhoto(0);
        boolean[] stopped = {false};
        // The one-element array lets the lambda set the flag once any errorDownload event arrives.
        DataManager.getInstance().addListener((event, o1, o2) -> stopped[0] |= event.equals("errorDownload"));
        pickSize(gallery, R.id.menu_download_image, "400x400");
        ProgressBar bar = (ProgressBar) gallery.downloadDialog.findViewById(R.id.current_download);
        waitFor(() -> bar.getProgress() > 0);
        ((AlertDialog) gallery.downloadDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stopped[0]);
        // No file is left under the final name after the cancel.
        assertFalse(new File(FileUtils.getStorageDirectory(gallery) + "noise.jpg").exists());
        // After the looper drains, no later alert, such as an error dialog, has replaced the
        // download dialog as the latest one.
        waitFor(() -> true);
        assertSame(gallery.downloadDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void saveWithTheServiceStoppedShowsTheErrorAndLeavesNoFile() throws Exception {
        album("alice", "Sea", 1);
        GalleryActivity gallery = openPhoto(0);
        // With the service stopped, the save fails at once and shows the generic unknown-error
        // text, leaving no file behind.
        service.stop();
        pickSize(gallery, R.id.menu_download_image, "640x480");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Error"));
        assertEquals(gallery.getString(R.string.error_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(gallery.downloadDialog.isShowing());
        assertFalse(new File(FileUtils.getStorageDirectory(gallery) + "p0.jpg").exists());
    }

    @Test
    public void failingDownloadShowsErrorDialog() throws Exception {
        File album = album("alice", "Sea", 1);
        GalleryActivity gallery = openPhoto(0);
        // Deleting the source after the gallery opened makes the fetch fail, and the error text
        // begins with cantSave:.
        new File(album, "p0.png").delete();
        pickSize(gallery, R.id.menu_download_image, "640x480");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Error"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("cantSave: "));
        assertFalse(gallery.downloadDialog.isShowing());
    }

    @Test
    public void sharePhotoSendsTheChosenVariant() throws Exception {
        album("alice", "Sea", 2);
        GalleryActivity gallery = openPhoto(0);
        // A share dialog closed without a pick, then another photo: its own sizes are offered.
        shadowOf(gallery).clickMenuItem(R.id.menu_share_photo);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ((Gallery) gallery.findViewById(R.id.gallery)).setSelection(1);
        Vector sizes = selected(gallery).getVariants();
        // Variant 1 of p1 is the XS one, which the dialog offers as 100x75.
        assertTrue(((PhotoVariant) sizes.get(1)).getUrl().endsWith("/p1.png/XS"));
        pickSize(gallery, R.id.menu_share_photo, "100x75");
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the fixed prefix plus the chosen variant's URL.
        assertEquals("Look at this photo: " + ((PhotoVariant) sizes.get(1)).getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
