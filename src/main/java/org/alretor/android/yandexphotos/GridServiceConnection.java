/*
 * Keeps the grid activity's service field in step with the bound local service: it is set from the
 * LocalBinder on connect and cleared on disconnect.
 */
package org.alretor.android.yandexphotos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.alretor.android.yandexphotos.services.LocalBinder;

/**
 * Service connection
 * 
 */
final class GridServiceConnection implements ServiceConnection
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridServiceConnection(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// service connected callback
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		activity.service = ((LocalBinder)service).getService();
	}

	// service disconnected callback
	public final void onServiceDisconnected(ComponentName name)
	{
		// Code reading activity.service must handle null, since the field is cleared here once the
		// service goes away.
		activity.service = null;
	}
}
