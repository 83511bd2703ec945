/*
 * Exercises GridActivity: thumbnails loaded from the DataManager cache, pages past the first
 * hundred photos held behind a Lite version check, the column count in a narrow window, album
 * sharing, and whole-album downloads with their notifications, cancel and error paths. bigAlbum
 * prepares many small images. DataManager.markFinished releases the pages that wait behind the
 * check, so tests that need every photo call it before or after opening the album. stopIfIdle on
 * host shows that a later download still starts after an earlier runner has ended.
 */
package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.util2.FileUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GridActivityTest extends StandInTest {

    @Test
    public void albumOpensAsGridOfThumbnailsFromTheCache() throws Exception {
        saveUser("alice", "");
        album("alice", "Sea", 3);
        GridActivity grid = openAlbum("Sea");
        waitFor(() -> loaded(grid, 2));
        // The thumbnail is the variant closest to the grid cell size in pixels; for these photos
        // that is XS.
        int size = grid.getResources().getDimensionPixelSize(R.dimen.grid_image_size);
        String thumbnail = ((PhotoData) grid.photoAdapter.getItem(2)).findClosestUrl(size, size);
        assertTrue(thumbnail.endsWith("/p2.png/XS"));
        waitFor(() -> DataManager.getInstance().getStorage(grid).get(thumbnail) != null);
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        // Three cells, with a bitmap on the third, show that the cached thumbnail was drawn.
        waitFor(() -> view.getChildCount() == 3 && ((ImageView) view.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
    }

    private File bigAlbum(int photos) throws Exception {
        saveUser("alice", "");
        File big = album("alice", "Big", 0);
        for (int i = 0; i < photos; i++) {
            // Names are zero-padded to three digits, p000 to p119, and widths vary with i mod 5,
            // so i=7 gives a 10x8 image.
            image(new File(big, String.format("p%03d.png", i)), 8 + i % 5, 8);
        }
        return big;
    }

    @Test
    public void pastHundredTheLiteCheckShowsAndLaterPagesWaitBehindIt() throws Exception {
        bigAlbum(120);
        GridActivity grid = openAlbum("Big");
        waitFor(() -> grid.photoAdapter.getCount() == 120);
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        // Scrolling to 110 needs the page past the first hundred, which brings up the Lite version
        // dialog.
        view.setSelection(110);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Lite version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After a pause and a drained looper, item 100 is still a placeholder, so later pages wait
        // behind the check.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(((PhotoData) grid.photoAdapter.getItem(100)).isPlaceholder());

        // markFinished releases the waiting pages, and item 100 gets its real data.
        DataManager.getInstance().markFinished();
        waitFor(() -> !((PhotoData) grid.photoAdapter.getItem(100)).isPlaceholder());
    }

    @Test
    @Config(qualifiers = "w80dp-h400dp")
    public void aWindowNarrowerThanOneCellShowsOneColumn() throws Exception {
        saveUser("alice", "");
        album("alice", "Sea", 2);
        GridActivity grid = openAlbum("Sea");
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        waitFor(() -> loaded(grid, 1) && view.getChildCount() == 2);
        assertEquals(1, view.getNumColumns());
    }

    @Test
    public void anAlbumThatTurnsProtectedWhileItDownloadsShowsTheError() throws Exception {
        File big = bigAlbum(105);
        // Released before opening, so all 105 photos load without the check.
        DataManager.getInstance().markFinished();
        GridActivity grid = openAlbum("Big");
        waitFor(() -> grid.photoAdapter.getCount() == 105);
        // The marker is added after the listing has loaded, so the album download meets a
        // protected album.
        new File(big, ".protected").createNewFile();
        shadowOf(grid).clickMenuItem(R.id.menu_download_album);
        // Every shown dialog is searched, since another alert may be newer than the error one.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog && dialog.isShowing()
                && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("id: errorUnauthorizedUser")));
        // Collecting is reset after the error.
        assertFalse(grid.collecting);
    }

    @Test
    public void shareAlbumSendsItsWebPage() throws Exception {
        saveUser("alice", "");
        album("alice", "Sea", 1);
        GridActivity grid = openAlbum("Sea");
        shadowOf(grid).clickMenuItem(R.id.menu_share_album);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The album page URL is the service base plus web/alice/album/Sea/.
        assertEquals("Look at this album: " + service.base() + "web/alice/album/Sea/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAlbumFetchesEveryPageIntoTheAlbumFolder() throws Exception {
        File big = bigAlbum(105);
        DataManager.getInstance().markFinished();
        GridActivity grid = openAlbum("Big");
        waitFor(() -> grid.photoAdapter.getCount() == 105);
        File folder = new File(FileUtils.getStorageDirectory(grid) + "Big");
        folder.mkdirs();
        // A file of zeros with the same length as p000.png already sits in the target folder.
        File existing = new File(folder, "p000.jpg");
        Files.write(existing.toPath(), new byte[(int) new File(big, "p000.png").length()]);

        shadowOf(grid).clickMenuItem(R.id.menu_download_album);
        NotificationManager notifications = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> folder.list().length == 105 && "Downloads finished".equals(
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString()));
        // Its first byte is still 0, so the download left the same-size file untouched.
        assertEquals(0, Files.readAllBytes(existing.toPath())[0]);
        // The last photo, p104, arrives byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(big, "p104.png").toPath()), Files.readAllBytes(new File(folder, "p104.jpg").toPath())));
        // downloadDialog is null again once the album download has finished.
        assertEquals(null, grid.downloadDialog);
    }

    @Test
    public void anAlbumDownloadRunsAfterAnEarlierDownloadRunnerHasEnded() throws Exception {
        saveUser("alice", "");
        // Sea holds one slow 400x400 noise image, and Sky holds one plain photo.
        noise(new File(album("alice", "Sea", 0), "noise.png"), 400);
        album("alice", "Sky", 1);
        GridActivity sea = openAlbum("Sea");
        waitFor(() -> loaded(sea, 0));
        service.slowMillis = 20;
        shadowOf(sea).clickMenuItem(R.id.menu_download_album);
        String storage = FileUtils.getStorageDirectory(sea);
        // The .tmp file shows the download in flight; the final name appears only once it
        // completes.
        waitFor(() -> new File(storage + "Sea/noise.jpg.tmp").exists());
        // Another screen closes with the download running: the runner ends once it is done.
        host.get().stopIfIdle();
        // stopIfIdle does not stop the runner while a download is still running.
        assertFalse(shadowOf(host.get()).isStoppedBySelf());
        waitFor(() -> shadowOf(host.get()).isStoppedBySelf() && new File(storage + "Sea/noise.jpg").exists());

        service.slowMillis = 0;
        // The second album's download starts even though the earlier runner has stopped.
        GridActivity sky = openAlbum("Sky");
        waitFor(() -> loaded(sky, 0));
        shadowOf(sky).clickMenuItem(R.id.menu_download_album);
        waitFor(() -> new File(storage + "Sky/p0.jpg").exists());
    }

    @Test
    public void aPhotoGoneFromTheServiceFailsItsDownload() throws Exception {
        saveUser("alice", "");
        File sea = album("alice", "Sea", 2);
        GridActivity grid = openAlbum("Sea");
        waitFor(() -> loaded(grid, 1));
        // p1 is deleted after the listing loaded, so only its download fails, with a toast, while
        // p0 is still saved.
        new File(sea, "p1.png").delete();
        shadowOf(grid).clickMenuItem(R.id.menu_download_album);
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(FileUtils.getStorageDirectory(grid) + "Sea/p0.jpg").exists());
        assertFalse(new File(FileUtils.getStorageDirectory(grid) + "Sea/p1.jpg").exists());
    }

    @Test
    public void cancelOnTheCollectingDialogStopsCollecting() throws Exception {
        bigAlbum(120);
        GridActivity grid = openAlbum("Big");
        waitFor(() -> grid.photoAdapter.getCount() == 120);
        shadowOf(grid).clickMenuItem(R.id.menu_download_album);
        // collecting stays true while the album's pages are being gathered for the download.
        waitFor(() -> grid.downloadDialog != null && grid.downloadDialog.isShowing() && grid.collecting);
        // The pause lets the collection run for a while before the cancel.
        Thread.sleep(300);
        grid.downloadDialog.cancel();
        waitFor(() -> !grid.collecting);

        // Even after the remaining pages load, the cancelled collection starts no download, so the
        // Big folder is never created.
        DataManager.getInstance().markFinished();
        waitFor(() -> !((PhotoData) grid.photoAdapter.getItem(100)).isPlaceholder());
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(new File(FileUtils.getStorageDirectory(grid) + "Big").exists());
    }
}
