package org.alretor.android.yandexphotos;

/**
 * Posted to the activity's handler so access$000 runs on the UI thread.
 */
final class HistoryReloadRunnable implements Runnable {
    final HistoryActivity activity;

    HistoryReloadRunnable(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        HistoryActivity.access$000(activity);
    }
}
