package org.alretor.android.yandexphotos;

/**
 * Runnable showing a dialog after a short delay
 * 
 */
final class AlbumsInfoDialogTask implements Runnable
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsInfoDialogTask(AlbumsActivity activity)
	{
		this.activity = activity;
	}

	// wait and show dialog
	public final void run()
	{
		try 
		{
			Thread.sleep(1000);
		} 
		catch (Exception ex)
		{
			// do nothing
		}
		// Shown after a one-second wait, which an interrupt only shortens.
		activity.showDialog(3);
	}
}
