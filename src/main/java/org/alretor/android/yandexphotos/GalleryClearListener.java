/*
 * Dialog click handler that cancels the gallery's current download, if there is one, and then
 * closes the dialog.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class GalleryClearListener implements DialogInterface.OnClickListener
{
	// fields
	final GalleryActivity activity;
	
	// constructor
	GalleryClearListener(GalleryActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// cancel download
		if (activity.downloader != null)
		{
			// Skipped when no downloader exists; the dialog still closes.
			activity.downloader.cancel();
		}
		
		// dismiss
		dialog.dismiss();
	}
}
