/*
 * Dialog button listener that restarts authorization for the current DataManager user through
 * AlbumsActivity.requestAuthorization; with no user it does nothing, and it does not call dismiss
 * itself.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.User;

final class RetryLastUploadListener implements DialogInterface.OnClickListener {

    final UploadPhotosActivity activity;

    RetryLastUploadListener(UploadPhotosActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int btn) {
        User user = DataManager.getInstance().getUser();
        if (user != null) {
            AlbumsActivity.requestAuthorization(activity, user.getName());
        }
    }

}
