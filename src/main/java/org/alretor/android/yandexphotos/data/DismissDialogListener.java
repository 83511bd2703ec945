/*
 * Click handler that dismisses the clicked dialog and then removes managed dialog id 4 from the
 * activity, so the activity builds that dialog anew the next time it is shown.
 */
package org.alretor.android.yandexphotos.data;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    
    private final Activity activity;

    private final int dialogId;

    DismissDialogListener(Activity x) {
        this.activity = x;
        this.dialogId = 4;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.removeDialog(dialogId);
    }
}
