/*
 * Runnable that tells the gallery adapter its data changed, and does nothing while no adapter
 * exists.
 */
package org.alretor.android.yandexphotos;

final class GalleryRefreshTask implements Runnable
{
	// fields
	final GalleryActivity activity;
	
	// constructor
	GalleryRefreshTask(GalleryActivity activity)
	{
		this.activity = activity;
	}
	
	// refresh interface
	public final void run()
	{
		if (activity.adapter != null)
		{
			activity.adapter.notifyDataSetChanged();
		}
	}
}
