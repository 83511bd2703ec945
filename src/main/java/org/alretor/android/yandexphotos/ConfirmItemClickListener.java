/*
 * On a dialog click, queues activity.currentEntry for upload on the service and reloads the
 * history list; with no recorded entry nothing happens.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class ConfirmItemClickListener
    implements DialogInterface.OnClickListener
{
    final HistoryActivity activity;

    ConfirmItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (activity.currentEntry != null) {
            activity.service.enqueueUpload(activity.currentEntry);
            activity.reloadList();
        }
    }
}
