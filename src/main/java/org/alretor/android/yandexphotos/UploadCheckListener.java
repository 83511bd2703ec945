package org.alretor.android.yandexphotos;

import android.widget.CompoundButton;

final class UploadCheckListener extends UploadListenerBase implements CompoundButton.OnCheckedChangeListener
{
	// fields
	final UploadPhotosActivity activity;
	
	// constructor
	UploadCheckListener(UploadPhotosActivity activity)
	{
		super(activity);
		this.activity = activity;
	}

	// checked callback
	public final void onCheckedChanged(CompoundButton v, boolean status)
	{
		// Without an upload the change is ignored; a checked box means comments are disabled.
		if (getUpload() != null)
		{
			getUpload().setDisableComments(status);
		}
	}
}
