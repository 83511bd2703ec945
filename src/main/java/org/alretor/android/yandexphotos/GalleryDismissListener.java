/*
 * Gallery dialog click handler that only closes the dialog; the stored activity reference is not
 * used.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

final class GalleryDismissListener implements DialogInterface.OnClickListener
{
	// fields
	final GalleryActivity activity;
	
	// constructor
	GalleryDismissListener(GalleryActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// dismiss 
		dialog.dismiss();
	}
}
