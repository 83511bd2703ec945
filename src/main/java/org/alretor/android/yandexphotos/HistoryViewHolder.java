package org.alretor.android.yandexphotos;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Caches the views of one upload history row, stored as the row's tag by UploadHistoryAdapter.
 */
final class HistoryViewHolder {

    ImageView icon;
    TextView title;
    TextView timestamp;
    TextView fileDetails;
    ProgressBar progressBar;
    ImageView uploadingIcon;

}
