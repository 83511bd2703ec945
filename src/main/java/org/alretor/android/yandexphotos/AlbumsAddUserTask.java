package org.alretor.android.yandexphotos;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.User;

/**
 * Runnable for user and user list update after add account button pressed
 * 
 */
final class AlbumsAddUserTask implements Runnable
{
	// fields
	final AlbumsActivity activity;
	private final Object user;
	private final Object users;
	
	// constructor
	AlbumsAddUserTask(AlbumsActivity activity, Object object, Object objList)
	{
		// save activity
		this.activity = activity;

		// save data
		this.user = object;
		this.users = objList;
	}
	
	// update data and interface
	public final void run()
	{
		try
		{
			// create user
			User tempUser = null;
			if (user instanceof User)
			{
				tempUser = (User)user;
			}
			
			// create user list
			@SuppressWarnings("unchecked")
			Vector<User> tempUsers = null;
			if (users instanceof Vector<?>)
			{
				tempUsers = (Vector<User>)users;
			}
			
			// add users
			if (tempUser != null)
			{
				// Without a User nothing is added; a missing or non-Vector list still adds the
				// user row alone, because addUsers skips a null list.
				activity.adapter.addUsers(tempUser, tempUsers);
			}
			
			// dismiss dialog
			if (activity.progressDialog != null)
			{
				activity.progressDialog.dismiss();
			}
			// Dismiss and refresh run even when nothing was added.
			AlbumsActivity.clearProgressDialog(activity);
		}
		catch (Exception ex)
		{
			// do nothing
		}
	}
}
