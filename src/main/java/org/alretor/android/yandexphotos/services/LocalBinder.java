/*
 * Binder returned to bound clients in the same process, letting them call the
 * UploadDownloadService instance directly through getService().
 */
package org.alretor.android.yandexphotos.services;

import android.os.Binder;

public final class LocalBinder extends Binder {
    final UploadDownloadService service;
    public LocalBinder(UploadDownloadService service) {
        super();
        this.service = service;
    }
    public UploadDownloadService getService() {
        return service;
    }
}
