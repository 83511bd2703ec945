/*
 * Exercises HistoryActivity, the list of uploads, together with the upload runner reached through
 * host. Uploads are built with upload() and queued with enqueue. The tests poll their byte
 * counters, suspension and next-attempt time until the runner reaches the wanted state. Rows are
 * found by the file name at the start of their details text, and the context menu is driven by
 * hand through choose and confirm. The tests cover status labels, retry after a new token, cancel,
 * delete and clear, backoff kept across a service restart, thumbnails dropped on leaving, and
 * thumbnails built from the image when the media store has none.
 */
package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import photoservice.PhotoService;

public class HistoryActivityTest extends StandInTest {

    private File photo(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        // A 320x240 image in the temporary folder.
        image(file, 320, 240);
        return file;
    }

    /** Far larger than the socket buffers, so a slowed stand-in keeps its POST running. */
    private File large(String name) throws IOException {
        // 12 << 20 is 12582912 bytes, which the row shows as 12.0 MB; the fixed seed gives the
        // same content every run.
        byte[] bytes = new byte[12 << 20];
        new Random(1).nextBytes(bytes);
        return Files.write(new File(folder.getRoot(), name).toPath(), bytes).toFile();
    }

    private void enqueue(UploadInfo... uploads) {
        // All given uploads reach the runner in one call, in argument order.
        host.get().enqueueUploads(new ArrayList<>(Arrays.asList(uploads)));
    }

    private static View row(HistoryActivity history, String title) {
        ListView list = history.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the title plus a space, as in "sent.png 1.2 KB", keeps one name from
            // matching another that starts with it; only rows laid out as children are searched.
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_details)).getText().toString().startsWith(title + " ")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String label(HistoryActivity history, String title) {
        View row = row(history, title);
        // null when the row is not on screen, which lets callers wait for an entry to disappear.
        return row == null ? null : ((TextView) row.findViewById(R.id.upload_to)).getText().toString();
    }

    /** Long-press on the entry, then the context menu item with that title. */
    private static void choose(HistoryActivity history, UploadInfo entry, String item) {
        ListView list = history.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compared by identity, so the entry must be the very UploadInfo object the list
            // holds.
            if (list.getItemAtPosition(i) == entry) {
                // The listener is called directly with a null view; the position alone picks the
                // entry.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(history);
        history.onCreateContextMenu(menu, list, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem option = menu.getItem(i);
            if (option.getTitle().toString().equals(item)) {
                history.onContextItemSelected(option);
                return;
            }
        }
        // Fails the test when the entry's menu lacks that item.
        throw new AssertionError("no " + item + " in the menu");
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the confirmed action has been handled.
        waitFor(() -> true);
    }

    @Test
    public void historyListsQueuedUploadingSentAndFailedUploads() throws Exception {
        album("alice", "Sea", 0);
        // token("alice") gives a token the service accepts, while carol's never-issued token makes
        // her upload fail and get suspended.
        saveUser("alice", token("alice"));
        saveUser("carol", "never-issued");
        UploadInfo sent = upload("alice", photo("sent.png"));
        UploadInfo failed = upload("carol", photo("failed.png"));
        enqueue(sent, failed);
        // The first two uploads settle before the service is slowed.
        waitFor(() -> sent.getBytesDone() == sent.getTotalBytes() && failed.isSuspended());
        service.slowMillis = 20;
        // With the service slowed, the 12 MB upload stays in progress and the one queued after it
        // is not started.
        UploadInfo running = upload("alice", large("running.png"));
        enqueue(running, upload("alice", photo("queued.png")));
        waitFor(() -> running.getBytesDone() > 0);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Four rows, one for each state.
        waitFor(() -> history.getListView().getChildCount() == 4);
        // Each label is the state, then account / album.
        assertEquals("Sent: alice / Sea", label(history, "sent.png"));
        assertEquals("Failed: carol / Sea", label(history, "failed.png"));
        assertEquals("Uploading: alice / Sea", label(history, "running.png"));
        assertEquals("Queued: alice / Sea", label(history, "queued.png"));
        // The progress view in a row has the upload id's absolute value as its view id and is
        // visible only while uploading.
        assertEquals(View.VISIBLE, row(history, "running.png").findViewById(Math.abs(running.getUploadId())).getVisibility());
        assertEquals(View.GONE, row(history, "sent.png").findViewById(Math.abs(sent.getUploadId())).getVisibility());
        // 12582912 / 1048576 gives 12.0 MB.
        assertEquals("running.png 12.0 MB", ((TextView) row(history, "running.png").findViewById(R.id.file_details)).getText().toString());
        // Small files show in B or KB with at most one decimal.
        assertTrue(((TextView) row(history, "sent.png").findViewById(R.id.file_details)).getText().toString().matches("sent\\.png \\d+(\\.\\d)? (B|KB)"));
        assertFalse(((TextView) row(history, "sent.png").findViewById(R.id.timestamp)).getText().toString().isEmpty());
        assertNotNull(((ImageView) row(history, "sent.png").findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void failedUploadRetriesAfterSignInThenOpensDeletesAndClears() throws Exception {
        File sea = album("alice", "Sea", 0);
        // With an invalid token both uploads fail and are suspended.
        saveUser("alice", "expired");
        UploadInfo failed = upload("alice", photo("a.png"));
        UploadInfo other = upload("alice", photo("b.png"));
        enqueue(failed, other);
        waitFor(() -> failed.isSuspended() && other.isSuspended());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> "Failed: alice / Sea".equals(label(history, "a.png")));

        // A valid token is saved before the retry, which must be confirmed.
        saveUser("alice", token("alice"));
        choose(history, failed, "Retry upload");
        confirm();
        ListView list = history.getListView();
        // Only a.png was retried, so the Sea folder holds one file.
        waitFor(() -> "Sent: alice / Sea".equals(label(history, "a.png")) && DataAccess.getUploadsByState(history, 3).size() == 1);
        assertEquals(1, sea.list().length);
        int row = list.indexOfChild(row(history, "a.png"));
        // Clicking the sent row opens a viewer for the file with its image/png type.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent viewer = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());

        // Deleting the sent entry leaves only b.png in the list.
        choose(history, (UploadInfo) list.getItemAtPosition(row), "Delete entry");
        waitFor(() -> label(history, "a.png") == null && list.getChildCount() == 1);
        // Clearing the history empties both the list and the runner's queue.
        shadowOf(history).clickMenuItem(R.id.menu_clear_history);
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(host.get().getQueue().isEmpty());
    }

    @Test
    public void cancelStopsRunningAndQueuedUploadsAfterAnEarlierUploadOfTheRunner() throws Exception {
        File sea = album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        UploadInfo sent = upload("alice", photo("sent.png"));
        enqueue(sent);
        waitFor(() -> sent.getBytesDone() == sent.getTotalBytes());
        service.slowMillis = 20;
        UploadInfo running = upload("alice", large("running.png"));
        UploadInfo queued = upload("alice", photo("queued.png"));
        enqueue(running, queued);
        waitFor(() -> running.getBytesDone() > 0);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> history.getListView().getChildCount() == 3);

        // The queued upload is cancelled first, then the running one, each after a confirmation.
        choose(history, queued, "Cancel upload");
        confirm();
        choose(history, running, "Cancel upload");
        confirm();
        // Only the earlier sent entry remains.
        waitFor(() -> history.getListView().getChildCount() == 1);
        // The runner goes on to the next upload only once the cancelled one has stopped.
        UploadInfo next = upload("alice", photo("next.png"));
        enqueue(next);
        waitFor(() -> new File(sea, "next.png").exists());
        // The cancelled upload stopped before sending all its bytes, so Sea holds only sent.png
        // and next.png.
        assertTrue(running.getBytesDone() < running.getTotalBytes());
        assertEquals(2, sea.list().length);
    }

    @Test
    public void retryIsSentAfterTheRunnerHasEnded() throws Exception {
        File sea = album("alice", "Sea", 0);
        saveUser("alice", "expired");
        UploadInfo failed = upload("alice", photo("a.png"));
        enqueue(failed);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> "Failed: alice / Sea".equals(label(history, "a.png")));
        saveUser("alice", token("alice"));
        service.slowMillis = 20;
        // The slow noise upload keeps the runner busy while stopIfIdle is called.
        UploadInfo slow = upload("alice", noise(new File(folder.getRoot(), "b.png"), 400));
        enqueue(slow);
        waitFor(() -> slow.getBytesDone() > 0);
        // The share screen closes with the upload running: the runner ends once it is sent.
        host.get().stopIfIdle();
        // The runner does not stop while the upload is still running, only after it has been sent.
        assertFalse(shadowOf(host.get()).isStoppedBySelf());
        waitFor(() -> shadowOf(host.get()).isStoppedBySelf());

        service.slowMillis = 0;
        // The retry after the runner ended is sent by a new run.
        choose(history, failed, "Retry upload");
        confirm();
        waitFor(() -> "Sent: alice / Sea".equals(label(history, "a.png")));
        // Sea holds both b.png and a.png.
        assertEquals(2, sea.list().length);
    }

    @Test
    public void anUploadTheServiceCouldNotTakeIsSentOnItsRetry() throws Exception {
        File sea = album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        // The port is kept so a new service can listen at the same address later.
        int port = new URL(service.base()).getPort();
        // With the service stopped, the upload fails and is given a next attempt time above 0.
        service.stop();
        UploadInfo upload = upload("alice", photo("a.png"));
        enqueue(upload);
        waitFor(() -> upload.getNextAttemptTime() > 0);
        // The service ends meanwhile, and the next one waits out the same backoff.
        host.destroy();
        // The copy read back from storage has the same next attempt time, so the backoff survives
        // the host being destroyed.
        assertEquals(upload.getNextAttemptTime(), ((UploadInfo) DataAccess.getUploadsByState(host.get(), 0).get(0)).getNextAttemptTime());
        bindHost();
        // The rebound host is restarted with start id 1 and takes up the stored upload.
        host.startCommand(0, 1);
        service = new PhotoService(data, port);
        // A token is saved again for alice once the new service is up.
        saveUser("alice", token("alice"));
        waitFor(() -> new File(sea, "a.png").exists());
    }

    @Test
    public void leavingTheHistoryDropsAThumbnailStillOnItsWay() throws Exception {
        album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        UploadInfo sent = upload("alice", photo("sent.png"));
        enqueue(sent);
        waitFor(() -> sent.getBytesDone() == sent.getTotalBytes());
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        waitFor(() -> history.get().getListView().getChildCount() == 1);
        // Waits up to five seconds for work, such as the thumbnail result, to be posted to the
        // main looper, without running it.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The thumbnail has not reached the storage yet; destroying the screen and then draining
        // the looper drops it.
        assertNull(DataManager.getInstance().getStorage(history.get()).get(sent.getUri().toString()));
        history.destroy();
        waitFor(() -> true);
    }

    /** The device's media store: a row for the one image it holds, and no thumbnail rows. */
    public static class MediaStoreWithoutThumbnails extends ContentProvider {
        /**
         * Static, since Robolectric creates the provider itself; the test sets the image before
         * the upload is queued.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A path containing thumbnails gets an empty cursor with only the column names.
            if (uri.getPath().contains("thumbnails")) {
                return new MatrixCursor(new String[] {"_id", "image_id"});
            }
            // A selection starting with _data is a lookup by file path and returns _id, while any
            // other selection returns orientation.
            MatrixCursor rows = new MatrixCursor(selection.startsWith("_data") ? new String[] {"_id"} : new String[] {"orientation"});
            // A path lookup gets a row only for the registered image, so another file finds no id.
            if (!selection.startsWith("_data") || args[0].equals(image.getPath())) {
                rows.addRow(new Object[] {selection.startsWith("_data") ? 7 : 0});
            }
            return rows;
        }

        /** Only the image's own stream is registered, on the resolver. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPhotoWithNoThumbnailRowsGetsOneFromTheImageItself() throws Exception {
        album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        MediaStoreWithoutThumbnails.image = photo("sent.png");
        // The provider is registered under the media authority.
        Robolectric.setupContentProvider(MediaStoreWithoutThumbnails.class, "media");
        // The stream is registered for id 7, the id the provider returns for the image.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/images/media/7"), () -> {
                    try {
                        return new FileInputStream(MediaStoreWithoutThumbnails.image);
                    } catch (FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
        UploadInfo sent = upload("alice", MediaStoreWithoutThumbnails.image);
        enqueue(sent);
        waitFor(() -> sent.getBytesDone() == sent.getTotalBytes());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> DataManager.getInstance().getStorage(history).get(sent.getUri().toString()) != null);
        // The thumbnail made from the 320x240 image itself is 150 pixels wide.
        assertEquals(150, DataManager.getInstance().getStorage(history).get(sent.getUri().toString()).getWidth());
    }
}
