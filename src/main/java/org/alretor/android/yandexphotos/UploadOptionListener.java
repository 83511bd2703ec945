package org.alretor.android.yandexphotos;

import android.widget.CompoundButton;

final class UploadOptionListener extends UploadListenerBase implements CompoundButton.OnCheckedChangeListener
{
	// fields
	final UploadPhotosActivity activity;
	
	// constructor
	UploadOptionListener(UploadPhotosActivity activity)
	{
		super(activity);
		this.activity = activity;
	}

	// checked callback
	public final void	onCheckedChanged (CompoundButton view, boolean status)
	{
		// Without an upload the change is ignored; a checked box means the original is hidden.
		if (getUpload() != null)
		{
			getUpload().setHideOriginal(status);
		}
	}
}
