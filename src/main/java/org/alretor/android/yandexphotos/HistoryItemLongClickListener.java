/*
 * Records the long-pressed list item as activity.currentEntry, which the confirm and delete
 * listeners then act on. It returns false, so the long click is not consumed and further
 * long-click handling still runs.
 */
package org.alretor.android.yandexphotos;

import android.view.View;
import android.widget.AdapterView;

import org.alretor.android.yandexphotos.api.model.UploadInfo;

final class HistoryItemLongClickListener
    implements AdapterView.OnItemLongClickListener
{
    final HistoryActivity activity;

    HistoryItemLongClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView parent,
        final View view, final int position, final long id)
    {
        activity.currentEntry = (UploadInfo) parent.getItemAtPosition(position);

        return false;
    }
}
