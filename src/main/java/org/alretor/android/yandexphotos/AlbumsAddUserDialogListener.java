package org.alretor.android.yandexphotos;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.User;

/**
 * Listener for album list alert dialog
 * 
 */
final class AlbumsAddUserDialogListener implements DialogInterface.OnClickListener
{
	// fields
	final AlbumsActivity activity;
	private final CheckBox checkBox;
	private final EditText nameInput;
	
	// constructor
	AlbumsAddUserDialogListener(AlbumsActivity activity, CheckBox checkBox, EditText nameInput)
	{
		this.activity = activity;
		
		// save checkbox
		this.checkBox = checkBox;
		// When checked, the trimmed name goes to the sign-in page; otherwise it is saved as a new user, the
		// dialog is closed and the albums are reloaded.
		this.nameInput = nameInput;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		// select sign-in or not
		if (checkBox.isChecked())
		{
			// sign in for private access
			AlbumsActivity.requestAuthorization(activity, nameInput.getText().toString().trim());
		}
		else
		{
			// save user
			DataAccess.saveUser(activity.getApplicationContext(), new User(nameInput.getText().toString().trim()));

			// dismiss and refresh
			dialog.dismiss();
			// The sign-in branch does not dismiss this dialog or reload albums here.
			activity.reloadAlbums(true);
		}
	}
}
