/*
 * Runnable that moves a GridView's selection to a fixed position, captured at construction,
 * whenever it is run.
 */
package org.alretor.android.yandexphotos;

import android.widget.GridView;

final class GridSelectionTask implements Runnable
{
	// fields
	private final GridView gridView;
	private final int position;
	
	// constructor
	GridSelectionTask(GridView gridView, int position)
	{
		this.gridView = gridView;
		this.position = position;
	}
	
	// show the photo at position
	public final void run()
	{
		gridView.setSelection(position);
	}
}
