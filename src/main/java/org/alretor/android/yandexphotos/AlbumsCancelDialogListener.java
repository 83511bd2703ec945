package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsCancelDialogListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsCancelDialogListener(AlbumsActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// dismiss 
		dialog.dismiss();
		// Removing dialog 1 makes the activity build it anew on the next showDialog instead of
		// reusing it.
		activity.removeDialog(1);
	}
}
