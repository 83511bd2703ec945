package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

/**
 * Dialog cancel listener 
 * 
 */
final class GridCancelListener implements DialogInterface.OnCancelListener
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridCancelListener(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// cancel callback
	public final void onCancel(DialogInterface dialog)
	{
		// interrupt loading
		GridActivity.cancelLoading(activity);
	}
}
