/*
 * Dialog click listener that ignores the click, leaving the HistoryActivity's current entry and
 * list as they are.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class ConfirmCancelClickListener
    implements DialogInterface.OnClickListener
{
    final HistoryActivity activity;

    ConfirmCancelClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
