package org.alretor.android.yandexphotos;

/**
 * Runnable showing a dialog after a short delay
 * 
 */
final class AlbumsErrorDialogTask implements Runnable
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsErrorDialogTask(AlbumsActivity activity)
	{
		this.activity = activity;
	}

	// wait and show dialog
	public final void run()
	{
		try 
		{
			// Waits one second before showing dialog 2; an interrupt only shortens the wait.
			Thread.sleep(1000);
		} 
		catch (Exception ex)
		{
			// do nothing
		}
		activity.showDialog(2);
	}
}
