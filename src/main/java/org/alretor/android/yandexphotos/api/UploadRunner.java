package org.alretor.android.yandexphotos.api;

import android.util.Log;

import java.io.IOException;

import org.alretor.android.yandexphotos.api.download.DownloadTask;
import org.alretor.android.yandexphotos.api.model.UploadInfo;

/**
 * Worker thread that hands queue items to the callback one at a time. It sleeps until the queue's
 * next wake time and blocks when there is no work.
 */
public final class UploadRunner extends Thread {

    private static final String TAG = "UploadRunner";

    private TransferQueue queue;
    private TransferCallback callback;
    private boolean autoExit = false;
    private volatile boolean running;

    public UploadRunner(final TransferQueue queue,
            final TransferCallback callback) {
        super("Upload");
        this.queue = queue;
        this.callback = callback;
    }

    private synchronized void waitForWork() {
        try {
            Log.v(TAG, "Upload runner going to sleep");
            // No timeout: only wakeUp or an interrupt resumes the thread, so work added to the
            // queue needs a wakeUp call. Checked again under wakeUp's lock, so work added or a stop
            // asked for since the loop's check is not missed.
            if (running && !queue.hasPendingWork()) {
                wait();
            }
        } catch (final InterruptedException e) {
            Log.v(TAG, "upload runner rudely awoken");
        }
    }

    public final void requestExit() {
        // Takes effect only once the queue reports no pending work; the runner then calls
        // queue.onTransferStop and ends.
        autoExit = true;
    }

    public final void stopRunning() {
        // Checked only at the top of the loop, so a running transfer or sleep finishes first; a
        // runner waiting for work is woken to see it.
        running = false;
        wakeUp();
    }

    @Override
    public final void run() {
        while (running) {
            if (queue.hasPendingWork()) {
                // There's work to do, but let's be safe about it
                try {
                    Log.v(TAG, "Queue requires action");
                    final TransferInfo uploadInfo = queue.nextItem();
                    // Skipped or removed items still wait before the next run
                    process: {
                        if (uploadInfo == null || uploadInfo.isDone()) {
                            // It's possible for a download to have been canceled
                            // while pending, ignore it
                            // if this is the case
                            Log.v(TAG, "Upload may have been canceled");
                            break process;
                        }
                        if (uploadInfo instanceof UploadInfo) {
    	                	if (uploadInfo.hasNoUri()) {
    	                		Log.v(TAG, "removing invalid upload from the queue");
    	                		queue.remove(uploadInfo);
    	                		break process;
    	                	}
                        } else if (uploadInfo instanceof DownloadTask) {
                        	DownloadTask task = (DownloadTask)uploadInfo;
                        	if (task.isUrlEmpty() || task.isPathEmpty()) {
    	                		Log.v(TAG, "removing invalid upload from the queue");
    	                		queue.remove(uploadInfo);
                        		break process;
                        	}
                        }
                        // Runnable only once the backoff time is strictly in the past; a fresh
                        // item with time 0 runs at once.
                        final boolean isRunnable = uploadInfo.getNextAttemptTime() < System
                                .currentTimeMillis()
                                && !uploadInfo.isDone();
                        if (isRunnable) {
                            Log.v(TAG, "Safe running uploadInfo.getId() = "
                                    + uploadInfo.getUploadId());
                            try {
                                // there's work to do
                                callback.onTransfer(uploadInfo);
                                // The callback signals success by marking the item done; otherwise
                                // the item is rescheduled for another pass.
                                if (uploadInfo.isDone()) {
                                    queue.complete(uploadInfo);
                                } else {
                                    queue.reschedule(uploadInfo);
                                }
                            } catch (final Exception e) {
                                // A network failure is retried below; any other leaves the queue
                                // at once.
                                if (!uploadInfo.isDone() && !(e instanceof IOException)) {
                                    queue.remove(uploadInfo);
                                }
                                e.printStackTrace();
                                if (uploadInfo.isDone()) {
                                    queue.complete(uploadInfo);
                                }
                                // Each failed attempt counts a retry. Past shouldGiveUp the item
                                // leaves the queue; otherwise it waits out the next backoff delay
                                // and is requeued.
                                uploadInfo.incrementRetry();
                                if (uploadInfo.shouldGiveUp()) {
                                    queue.remove(uploadInfo);
                                } else {
                                    Log.v(TAG, "Backing off upload = "
                                            + uploadInfo.getUploadId());
                                    uploadInfo.scheduleBackoff();
                                    queue.requeue(uploadInfo);
                                }
                            }
                        } else {
                            // The head of the queue must not be runnable yet so
                            // requeue it to the
                            // end and wait for the next run
                            queue.requeue(uploadInfo);
                        }
                    }
                    // Clamped at 0 because Thread.sleep rejects a negative time when the wake time
                    // has already passed.
                    Thread
                            .sleep(Math.max(0, queue.nextWakeTime()
                                    - System.currentTimeMillis()));
                } catch (final Exception e) {
                    // Any failure, including an interrupted sleep, is logged and the loop
                    // continues.
                    e.printStackTrace();
                }
            } else {
                // Wait for work
                Log.v(TAG, "run(), autoExitFlag: " + autoExit);
                if (autoExit) {
                    queue.onTransferStop();
                    break;
                } else {
                    waitForWork();
                }
            }
        }
    }

    @Override
    public final synchronized void start() {
        // Set before the thread starts, so run does not see false and exit at once.
        running = true;
        super.start();
    }

    public final synchronized void wakeUp() {
        Log.v(TAG, "Waking up upload runner");
        notify();
    }
}
