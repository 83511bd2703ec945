/*
 * Links a HistoryActivity to the upload service. On connect it casts the binder to LocalBinder and
 * stores the service in activity.service; on disconnect it resets that field to null, which
 * HistoryLoaderThread polls every 100 ms until it is set.
 */
package org.alretor.android.yandexphotos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.alretor.android.yandexphotos.services.LocalBinder;

final class HistoryServiceConnection implements ServiceConnection {
    final HistoryActivity activity;

    HistoryServiceConnection(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
        Log.d("HistoryActivity", "onServiceConnected(" + name + ", " + service + ")");

        // The cast only works when the binder comes from the in-process service.
        activity.service = ((LocalBinder) service).getService();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        Log.d("HistoryActivity", "onServiceDisconnected(" + componentName + ")");

        activity.service = null;
    }
}
