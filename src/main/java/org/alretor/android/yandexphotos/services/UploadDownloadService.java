/*
 * Android service that owns one upload manager and one download manager and lets bound clients
 * enqueue, cancel, remove and list uploads, add downloads and register transfer listeners through
 * LocalBinder. onCreate builds both managers from the application context, so every public method
 * relies on it having run first. Each start request asks both managers to run their workers, and
 * onDestroy stops them and persists or locks their state. The service listens to its own managers,
 * so each transfer stop runs stopIfIdle, which either stops the service or stops both managers'
 * runners.
 */
package org.alretor.android.yandexphotos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferListener;
import org.alretor.android.yandexphotos.api.download.DownloadManager;
import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.api.model.UploadManager;

public class UploadDownloadService extends Service implements TransferListener {
    /**
     * Built once per service instance, so every bind receives the same binder pointing at this
     * object.
     */
    private final IBinder binder = new LocalBinder(this);
    private UploadManager uploadManager;
    private DownloadManager downloadManager;


    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("UploadDownloadService", "OnCreate - deserializing queue");
        uploadManager = new UploadManager(this.getApplicationContext());
        downloadManager = new DownloadManager(this.getApplicationContext());
        // Must follow the two constructions above, since addListener calls into both managers;
        // registering itself routes their stop events to onTransferStop.
        this.addListener(this);

    }

    @Override
    public void onDestroy() {
        Log.v("UploadDownloadService", "OnDestroy");
        // The upload worker is told to stop before its state is saved.
        uploadManager.stopWorker();
        uploadManager.saveState();
        downloadManager.stopWorker();
        downloadManager.lockLists();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.v("UploadDownloadService", "OnStart");
        super.onStart(intent, startid);
        // Runs on every start request, not only the first, so both workers are requested again
        // each time the service is started.
        uploadManager.ensureWorker();
        downloadManager.startWorker();
    }

    public final void addListener(TransferListener listener) {
        uploadManager.addListener(listener);
        downloadManager.addListener(listener);
    }

    public final void removeListener(TransferListener listener) {
        uploadManager.removeListener(listener);
        downloadManager.removeListener(listener);
    }

    /**
     * Returns uploads only; download tasks are not part of this list.
     */
    public final ArrayList<UploadInfo> getQueue() {
        return uploadManager.getAllUploads();
    }

    public final void cancelItem(TransferInfo item) {
        uploadManager.cancel(item);
    }

    public final void removeItem(TransferInfo item) {
        uploadManager.removeHistory(item);
    }

    public final void enqueueUpload(UploadInfo uploadInfo) {
        // A single upload goes through retry, while a list goes through enqueue below.
        uploadManager.retry(uploadInfo);
    }

    public final void enqueueUploads(ArrayList<UploadInfo> uploadInfo) {
        uploadManager.enqueue(uploadInfo);
    }

    public final void enqueueDownloads(ArrayList downloadTasks) {
        downloadManager.addTasks(downloadTasks);
    }

    @Override
    public final void onTransferStop() {
        // Each manager's stop event re-checks whether the service may stop.
        stopIfIdle();

    }

    public final void clearHistory() {
        uploadManager.clearHistory();
    }

    // Stops the service when neither manager has pending work
    public final void stopIfIdle() {
        // The logged value covers the upload manager only, even though the decision below also
        // checks downloads.
        Log.v("UploadDownloadService", "stopIfQueueNotRequiresAction(), uploadManager.queueRequiresAction(): " + uploadManager.hasPendingWork());
        // The service stops only when both managers report no pending work; otherwise it keeps
        // running and both runners are stopped instead.
        if (!uploadManager.hasPendingWork() && !downloadManager.hasPendingWork()) {
            this.stopSelf();
        } else {
            uploadManager.stopRunner();
            downloadManager.stopRunner();
        }
    }

    @Override
    public final void onTransferStart() {

    }

    @Override
    public final void onUpdate(TransferInfo item) {

    }

}
