/*
 * Runnable that sets a ProgressBar in the HistoryActivity to a given value. The bar is found by
 * the absolute value of viewId, so -7 looks up view 7, and a missing view is skipped.
 */
package org.alretor.android.yandexphotos;

import android.widget.ProgressBar;

final class ProgressBarUpdater
    implements Runnable
{
    final HistoryActivity activity;

    private int viewId;
    private int progress;

    ProgressBarUpdater(HistoryActivity activity, int viewId, int progress) {
        this.activity = activity;
        this.viewId = viewId;
        this.progress = progress;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(Math.abs(viewId));

        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressBar.invalidate();
        }
    }
}
