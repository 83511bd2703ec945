package org.alretor.android.yandexphotos;

/**
 * Posted to the activity's handler so reloadList runs on the UI thread.
 */
final class HistoryReloadRunnable implements Runnable {
    final HistoryActivity activity;

    HistoryReloadRunnable(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.reloadList();
    }
}
