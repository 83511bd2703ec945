package org.alretor.android.yandexphotos;

final class GridLoadedTask implements Runnable
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridLoadedTask(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// close dialog and post complete callback
	public final void run()
	{
		// dismiss dialog
		if (activity.downloadDialog != null)
		{
			// The dialog is closed before it is forgotten.
			activity.downloadDialog.dismiss();
		}
		
		// forget the dialog
		GridActivity.clearDownloadDialog(activity);
	}
}
