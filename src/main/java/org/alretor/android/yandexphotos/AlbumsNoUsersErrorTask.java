/*
 * Closes the albums progress dialog and forgets it. When given a Vector of users, it builds an
 * error text naming them, stores it as the activity intent's errorMessage extra and shows dialog
 * 1.
 */
package org.alretor.android.yandexphotos;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.User;

/**
 * Runnable for displaying error on account add
 * 
 */
final class AlbumsNoUsersErrorTask implements Runnable
{
	// fields
	final AlbumsActivity activity;
	private final Object users;
	
	// constructor
	AlbumsNoUsersErrorTask(AlbumsActivity activity, Object objList)
	{
		// save activity
		this.activity = activity;

		// save data
		this.users = objList;
	}
	
	// update data and interface
	public final void run()
	{
		// dismiss dialog and refresh list
		if (activity.progressDialog != null)
		{
			activity.progressDialog.dismiss();
		}
		AlbumsActivity.clearProgressDialog(activity);
		
		// display error
		if (users instanceof Vector<?>)
		{
			@SuppressWarnings("unchecked")
			Vector<User> tempUsers = (Vector<User>)users;
			// One user gets the singular message with the name; any other count, zero included,
			// gets the plural one with comma-joined names, e.g. A and B give " A, B". A non-Vector
			// value shows no dialog at all.
			if (tempUsers.size() != 1)
			{
				String text = " ";
				for (int i = 0; i < tempUsers.size(); i++)
				{
					text += tempUsers.elementAt(i).getName();
					if (i < tempUsers.size() - 1)
					{
						text += ", ";
					}
				}
				activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_no_users) + text);
			}
			else
			{
				activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_no_user) + " " + tempUsers.elementAt(0).getName());
			}
			activity.showDialog(1);
		}
	}
}
