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
		if (activity.progressDialog != null)
		{
			// The dialog is closed before the loaded callback runs.
			activity.progressDialog.dismiss();
		}
		
		// refresh grid
		GridActivity.onGridLoaded(activity);
	}
}
