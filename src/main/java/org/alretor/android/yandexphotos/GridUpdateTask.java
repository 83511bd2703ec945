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
		if (activity.adapter != null)
		{
			activity.adapter.notifyDataSetChanged();
		}
		
		// dismiss dialog
		if (activity.updateDialog != null)
		{
			activity.updateDialog.dismiss();
		}

		// refresh grid
		GridActivity.onGridUpdated(activity);
		
		// check pending refresh
		if (activity.pendingRefresh)
		{
			// A refresh requested during the update starts only after the adapter, the dialog and
			// the callback are done.
			activity.restartRefresh();
		}
	}
}
