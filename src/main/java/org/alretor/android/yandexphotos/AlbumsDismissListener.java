/*
 * Dialog button listener that dismisses the clicked dialog, then has the albums activity remove
 * its managed dialog 1, so the next showDialog(1) builds it anew.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class AlbumsDismissListener implements DialogInterface.OnClickListener {

    final AlbumsActivity activity;

    AlbumsDismissListener(AlbumsActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int btn) {
        dialog.dismiss();
        activity.removeDialog(1);
    }

}
