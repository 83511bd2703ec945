package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsEmptyExitListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsEmptyExitListener(AlbumsActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// dismiss 
		dialog.dismiss();
		// The activity closes only when no account is stored; otherwise only the dialog closes.
		if (activity.users.size() == 0)
		{
			activity.finish();
		}
	}
}
