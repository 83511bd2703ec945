/*
 * Finishes the owning AlbumsActivity when its dialog is cancelled, for example with the back key.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class AlbumsCancelListener implements DialogInterface.OnCancelListener {
    final AlbumsActivity activity;

    AlbumsCancelListener(AlbumsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.finish();
    }
}
