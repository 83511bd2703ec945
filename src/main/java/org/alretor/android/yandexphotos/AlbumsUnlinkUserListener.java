package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.User;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsUnlinkUserListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsUnlinkUserListener(AlbumsActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// sign the current user in again
		DataManager dataManager = DataManager.getInstance();
		// Signs in the user the data manager holds as current, not one picked in the dialog; with
		// no current user nothing happens.
		User user = dataManager.getUser();
		if (user != null)
		{
			// open the sign-in page
			AlbumsActivity.requestAuthorization(activity, user.getName());
		}
	}
}
