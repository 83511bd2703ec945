package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsDismissDialogListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsDismissDialogListener(AlbumsActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// dismiss 
		dialog.dismiss();	
		// Removing dialog 1 makes it get recreated on the next showDialog call.
		activity.removeDialog(1);
	}
}
