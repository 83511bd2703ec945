/*
 * A Handler on the main looper that turns transfer messages into one status bar notification and
 * toasts. msg.what selects the case: 4 (success texts, toast throttled), 5 (progress), 6 (failure
 * texts) and 7 (cancel texts). msg.obj is the item, and UploadInfo picks upload icons and texts
 * while anything else picks download ones. arg1 is the queued count and arg2 the progress
 * percentage. Every post uses notification id 100, so each replaces the one before.
 */
package org.alretor.android.yandexphotos.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.text.MessageFormat;

import org.alretor.android.yandexphotos.HistoryActivity;
import org.alretor.android.yandexphotos.R;
import org.alretor.android.yandexphotos.api.model.UploadInfo;

/**
 * Shows status bar notifications and toasts for uploads and downloads.
 */
public final class TransferNotifier extends Handler {
    private Context context;
    private long lastToastTime = 0;

    public TransferNotifier(final Context context) {
        // Bound to the main looper, so notifications and toasts are made on the UI thread whatever
        // thread sends the message.
        super(context.getMainLooper());
        this.context = context;
    }

    private PendingIntent buildIntent() {
        final Intent intent = new Intent(context.getApplicationContext(), HistoryActivity.class);
        return PendingIntent.getActivity(context.getApplicationContext(), 0,
                intent, 2);
    }

    /**
     * Any object that is not an UploadInfo, null included, gets the download text.
     */
    private String pickText(final Object object, final int upload,
            final int download) {
        return object instanceof UploadInfo ? context.getString(upload)
                : context.getString(download);
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
        case 4: {
            showStatus(msg.obj, msg.arg1);
            // Toasts are throttled to one per 10 s while the notification is always updated.
            // Successes at 0 s, 4 s and 12 s toast at 0 s and 12 s only.
            if (System.currentTimeMillis() - lastToastTime > 10000) {
                displayToast(pickText(msg.obj, R.string.upload_success,
                        R.string.download_success));
                lastToastTime = System.currentTimeMillis();
            }
            break;
        }
        case 5: {
            final Object object = msg.obj;
            int queue = msg.arg1;
            // Progress above 100 is clamped to 100.
            final int percentage = msg.arg2 > 100 ? 100 : msg.arg2;
            Notification notification;
            if (object instanceof UploadInfo) {
                notification = new Notification(
                        android.R.drawable.stat_sys_upload, context
                                .getString(R.string.uploading), System
                                .currentTimeMillis());
            } else {
                notification = new Notification(
                        android.R.drawable.stat_sys_download, context
                                .getString(R.string.downloading), System
                                .currentTimeMillis());
            }
            final PendingIntent intent = buildIntent();
            String text = "";
            // With a percentage of 0 or less, no progress text is shown.
            if (percentage > 0) {
                text = MessageFormat.format(pickText(object,
                        R.string.uploading_percentage,
                        R.string.downloading_percentage), percentage);
                // One trailing space is added, or two when more than one item is queued, before
                // the queued text.
                text = text + " ";
                if (queue > 1) {
                    text = text + " ";
                }
            }
            if (percentage > 0) {
                // An item with progress is taken off the queued count. arg1=3 and arg2=40 show the
                // 40% text and then a queued count of 2, while arg2=0 shows a count of 3.
                queue--;
            }
            // With nothing queued and no progress, the notification text is empty.
            if (queue > 0) {
                final String queued = MessageFormat.format(context
                        .getString(R.string.queued_number), queue);
                text += queued;
            }
            notification.setLatestEventInfo(context, context
                    .getString(R.string.app_name), text, intent);
            postNotification(notification);
            break;
        }
        case 6: {
            showStatus(msg.obj, msg.arg1);
            displayToast(pickText(msg.obj, R.string.upload_failed,
                    R.string.download_failed));
            break;
        }
        case 7: {
            showStatus(msg.obj, msg.arg1);
            displayToast(pickText(msg.obj, R.string.upload_cancelled,
                    R.string.download_cancelled));
            break;
        }
        }
    }

    private void postNotification(final Notification notification) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id replaces whatever notification was shown before.
        notificationManager.notify(100, notification);
    }

    private void displayToast(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the finished text when queue is 0, and otherwise the queued count.
     */
    private void showStatus(final Object object, final int queue) {
        Notification notification;
        if (object instanceof UploadInfo) {
            notification = new Notification(
                    android.R.drawable.stat_sys_upload_done, context
                            .getString(R.string.uploading), System
                            .currentTimeMillis());
        } else {
            notification = new Notification(
                    android.R.drawable.stat_sys_download_done, context
                            .getString(R.string.downloading), System
                            .currentTimeMillis());
        }
        final PendingIntent intent = buildIntent();
        if (queue == 0) {
            notification.setLatestEventInfo(context, context
                    .getString(R.string.app_name), pickText(object,
                    R.string.uploads_finished, R.string.downloads_finished),
                    intent);
        } else {
            notification.setLatestEventInfo(context, context
                    .getString(R.string.app_name), MessageFormat.format(context
                    .getString(R.string.queued_number), queue), intent);
        }
        postNotification(notification);
    }
}
