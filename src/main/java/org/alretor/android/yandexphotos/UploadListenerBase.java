package org.alretor.android.yandexphotos;

import org.alretor.android.yandexphotos.api.model.UploadInfo;

/**
 * Shared holder for the upload info that the listeners write into; it stays null until
 * setUpload is called.
 */
class UploadListenerBase
{
	// fields
	final UploadPhotosActivity activity;
	private UploadInfo upload;
	
	// constructor
	UploadListenerBase(UploadPhotosActivity activity)
	{
		this.activity = activity;
	}
	
	// upload setter and getter
	public final UploadInfo getUpload()
	{
		return upload;
	}
	public final void setUpload(UploadInfo upload)
	{
		this.upload = upload;
	}
}
