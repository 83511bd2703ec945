/*
 * Closes the gallery download dialog and turns an error value into text saved as the intent's
 * errorMessage extra. It then shows the error dialog, which reads that extra.
 */
package org.alretor.android.yandexphotos;

final class GalleryErrorTask implements Runnable
{
	// fields
	final GalleryActivity activity;
	private final Object error;
	
	// constructor
	GalleryErrorTask(GalleryActivity activity, Object errors)
	{
		this.activity = activity;
		this.error = errors;
	}
	
	// show error
	public final void run()
	{
		// dismiss dialog
		if (activity.downloadDialog != null)
		{
			activity.downloadDialog.dismiss();
		}

		// error information
		if (error instanceof Object[])
		{
			// fetch data
			Object[] objects = (Object[])error;
			// An array needs at least two entries, shown as "first: second"; a shorter array, like
			// an unknown type, gets the generic unknown-error text.
			if (objects.length >= 2)
			{
				activity.getIntent().putExtra("errorMessage", objects[0] + ": " + objects[1]);
			}
			else
			{
				activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_unknown));
			}
		}
		else if (error instanceof String)
		{
			// display error string
			activity.getIntent().putExtra("errorMessage", (String)error);
		}
		else
		{
			// unknown error
			activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_unknown));
		}
		activity.showDialog(GalleryActivity.DIALOG_ERROR);
	}
}
