package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GridActivityTest extends StandInTest {

    @Test
    public void albumOpensAsGridOfThumbnailsFromTheCache() throws Exception {
        saveUser("alice", "");
        album("alice", "Sea", 3);
        GridActivity grid = openAlbum("Sea");
        waitFor(() -> grid.photoAdapter.getCount() == 3);
        int size = grid.getResources().getDimensionPixelSize(R.dimen.grid_image_size);
        String thumbnail = ((PhotoData) grid.photoAdapter.getItem(2)).findClosestUrl(size, size);
        assertTrue(thumbnail.endsWith("/p2.png/XS"));
        waitFor(() -> DataManager.getInstance().getStorage(grid).get(thumbnail) != null);
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        waitFor(() -> view.getChildCount() == 3 && ((ImageView) view.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pastHundredTheLiteCheckShowsAndLaterPagesWaitBehindIt() throws Exception {
        saveUser("alice", "");
        File big = album("alice", "Big", 0);
        for (int i = 0; i < 120; i++) {
            image(new File(big, String.format("p%03d.png", i)), 8, 8);
        }
        GridActivity grid = openAlbum("Big");
        waitFor(() -> grid.photoAdapter.getCount() == 120);
        GridView view = (GridView) grid.findViewById(R.id.gridview);
        view.setSelection(110);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Lite version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(((PhotoData) grid.photoAdapter.getItem(100)).isPlaceholder());

        DataManager.getInstance().markFinished();
        waitFor(() -> !((PhotoData) grid.photoAdapter.getItem(100)).isPlaceholder());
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
        assertEquals("Look at this album: " + service.base() + "web/alice/album/Sea/", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
