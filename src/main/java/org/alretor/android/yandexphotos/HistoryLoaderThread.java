package org.alretor.android.yandexphotos;

final class HistoryLoaderThread
    extends Thread
{
    final HistoryActivity activity;

    HistoryLoaderThread(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Polls every 100 ms until the service connection sets the field. An interrupt is printed
        // and the wait continues.
        while (activity.service == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        activity.service.addListener(activity);

        // The refresh posted to the UI thread fills the adapter, so the list sees its items
        // change on its own thread.
        activity.handler.post(activity.refreshTask);
    }
}
