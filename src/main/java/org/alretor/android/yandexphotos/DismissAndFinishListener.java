/*
 * Dialog button listener that dismisses the dialog and then finishes the upload activity, closing
 * that screen whichever button was pressed.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class DismissAndFinishListener implements DialogInterface.OnClickListener {

    final UploadPhotosActivity activity;

    DismissAndFinishListener(UploadPhotosActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int btn) {
        dialog.dismiss();
        activity.finish();
    }

}
