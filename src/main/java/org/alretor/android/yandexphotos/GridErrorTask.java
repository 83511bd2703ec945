/*
 * Runnable that asks the given GridActivity to show its dialog with id 3 when run.
 */
package org.alretor.android.yandexphotos;

final class GridErrorTask implements Runnable
{
	// fields
	final GridActivity activity;
	
	// constructor
	GridErrorTask(GridActivity activity)
	{
		this.activity = activity;
	}
	
	// show error on the UI thread
	public final void run()
	{
		activity.showDialog(3);
	}
}
