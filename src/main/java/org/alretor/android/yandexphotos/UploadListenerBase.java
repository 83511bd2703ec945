package org.alretor.android.yandexphotos;

import org.alretor.android.yandexphotos.api.model.UploadInfo;

/**
 * Shared holder for the upload info that the listeners write into; it stays null until
 * setController is called.
 */
class UploadListenerBase
{
	// fields
	final UploadPhotosActivity activity;
	private UploadInfo controller;
	
	// constructor
	UploadListenerBase(UploadPhotosActivity activity)
	{
		this.activity = activity;
	}
	
	// controller setter and getter
	public final UploadInfo getController()
	{
		return controller;
	}
	public final void setController(UploadInfo controller)
	{
		this.controller = controller;
	}
}
