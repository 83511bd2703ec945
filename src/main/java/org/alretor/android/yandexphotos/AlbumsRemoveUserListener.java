package org.alretor.android.yandexphotos;

import android.content.DialogInterface;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.User;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsRemoveUserListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	
	// constructor
	AlbumsRemoveUserListener(AlbumsActivity activity)
	{
		this.activity = activity;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// sign the current user in again
		DataManager dataManager = DataManager.getInstance();
		// Acts on the current user from the data manager; with none set, the click does
		// nothing.
		User user = dataManager.getUser();
		if (user != null)
		{
			// open the sign-in page
			AlbumsActivity.requestAuthorization(activity, user.getName());
		}
	}
}
