/*
 * On a dialog click, asks the service to cancel activity.currentEntry and reloads the history
 * list; if no entry has been recorded, nothing happens.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class DeleteItemClickListener
    implements DialogInterface.OnClickListener
{
    final HistoryActivity activity;

    DeleteItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (activity.currentEntry != null) {
            activity.service.cancelItem(activity.currentEntry);
            activity.reloadList();
        }
    }
}
