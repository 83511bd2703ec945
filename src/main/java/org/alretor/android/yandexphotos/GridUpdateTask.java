package org.alretor.android.yandexphotos;

final class GridUpdateTask implements Runnable
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridUpdateTask(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// refresh grid
	public final void run()
	{
		// notify adapter
		if (activity.photoAdapter != null)
		{
			activity.photoAdapter.notifyDataSetChanged();
		}
		
		// dismiss dialog
		if (activity.loadingDialog != null)
		{
			activity.loadingDialog.dismiss();
		}

		// forget the dialog
		GridActivity.clearLoadingDialog(activity);
		
		// check pending refresh
		if (activity.collecting)
		{
			// A refresh requested during the update starts only after the adapter, the dialog and
			// the callback are done.
			activity.queueDownloads();
		}
	}
}
