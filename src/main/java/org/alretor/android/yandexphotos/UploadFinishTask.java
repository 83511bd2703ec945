package org.alretor.android.yandexphotos;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.User;

/**
 * Runnable for query finalization
 * 
 */
final class UploadFinishTask implements Runnable
{
	// fields
	final UploadPhotosActivity activity;
	private final Object user;
	private final Object users;
	
	// constructor
	UploadFinishTask(UploadPhotosActivity activity, Object object, Object objList)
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
		// Only a Vector is applied to the albums; any other value, null included, leaves the album
		// list as it is.
		try
		{
			// add user list data
			if (users instanceof Vector<?>)
			{
				@SuppressWarnings("unchecked")
				Vector<User> tempUsers = (Vector<User>)users;
				UploadPhotosActivity.applyAlbums(activity, tempUsers);
			}
			
			// dismiss dialog and refresh
			if (activity.progressDialog != null)
			{
				activity.progressDialog.dismiss();
			}
			// The dialog is forgotten even when there was none to dismiss.
			UploadPhotosActivity.clearProgressDialog(activity);
		}
		catch (Exception ex)
		{
			// do nothing
		}
	}
}
