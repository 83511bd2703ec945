package org.alretor.android.yandexphotos;

import android.view.View;
import android.widget.AdapterView;

final class UploadSpinnerListener extends UploadListenerBase implements AdapterView.OnItemSelectedListener
{
	// fields
	final UploadPhotosActivity activity;	
	
	// constructor
	UploadSpinnerListener(UploadPhotosActivity activity)
	{
		super(activity);
		this.activity = activity;
	}

	// selection callback
	public final void	onItemSelected(AdapterView view, View v, int pos, long id)
	{
		// Selections made before an upload is set are dropped, and the spinner position is
		// passed on as the visibility value.
		if (getUpload() != null)
		{
			getUpload().setVisibility(pos);
		}
	}

	public final void onNothingSelected(AdapterView view)
	{
		// do nothing
	}
}
