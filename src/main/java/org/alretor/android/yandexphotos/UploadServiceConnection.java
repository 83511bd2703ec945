/*
 * Binds the upload activity to its local service: on connect it unwraps the LocalBinder and stores
 * the service in the activity's service field, and on disconnect sets that field back to null, so
 * readers must check for null.
 */
package org.alretor.android.yandexphotos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.alretor.android.yandexphotos.services.LocalBinder;

final class UploadServiceConnection implements ServiceConnection {

    final UploadPhotosActivity activity;

    UploadServiceConnection(UploadPhotosActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.service = ((LocalBinder) service).getService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.service = null;
    }

}
