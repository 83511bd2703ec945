/*
 * Runnable that restarts photo collecting in the grid activity each time it runs.
 */
package org.alretor.android.yandexphotos;

final class GridRefreshTask implements Runnable
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridRefreshTask(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// refresh grid
	public final void run()
	{
		activity.startCollecting();
	}
}
