package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    @Test
    public void firstStartWithoutAccountShowsLoginAndCancelCloses() {
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(login);
        assertNotNull(login.findViewById(R.id.user_login));
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
