package org.alretor.android.yandexphotos;

final class GalleryDelayedDialogTask implements Runnable
{
	// fields
	final GalleryActivity activity;
	
	// constructor
	GalleryDelayedDialogTask(GalleryActivity activity)
	{
		this.activity = activity;
	}
	
	// show dialog
	public final void run()
	{
		// Shows the progress dialog with no wait of its own.
		activity.showDialog(GalleryActivity.DIALOG_DOWNLOAD_PROGRESS);
	}
}
