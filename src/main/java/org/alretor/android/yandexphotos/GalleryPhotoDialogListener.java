/*
 * Handles a pick in the photo variant dialog. The clicked index selects a PhotoVariant from items.
 * In save mode that variant is downloaded to path; in share mode its link is offered through a
 * chooser. Afterwards the dialog is closed and removed.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import org.alretor.android.yandexphotos.data.PhotoVariant;

final class GalleryPhotoDialogListener implements DialogInterface.OnClickListener
{
	// fields
	final GalleryActivity activity;
	/**
	 * DIALOG_SAVE downloads the chosen variant and DIALOG_SHARE shares its link; the mode is also
	 * the dialog id removed at the end.
	 */
	private final int mode;
	private final Vector items;
	private final String path;
	
	// constructor
	GalleryPhotoDialogListener(GalleryActivity activity, int mode, Vector items, String path)
	{
		this.activity = activity;

		// parameters
		this.mode = mode;
		this.items = items;
		this.path = path;
	}
	
	// continue on dialog close
	public final void onClick(DialogInterface dialog, int which)
	{
		if (mode == GalleryActivity.DIALOG_SAVE)
		{
			// prepare download
			GalleryActivity.clearDownloader(activity);

			// construct file name
			PhotoVariant variant = ((PhotoVariant)items.elementAt(which));
			String targetPath = path;
			File file = new File(targetPath);
			if (file.exists())
			{
				// If the target exists, the variant size goes before the extension: photo.jpg with
				// an 800x600 variant becomes photo_800x600.jpg. A name with no dot gets the size
				// plus ".jpg" appended.
				int index = targetPath.lastIndexOf(".");
				if (index != -1)
				{
					targetPath =  targetPath.substring(0, index) + "_" + variant.getWidth() + "x" + variant.getHeight() + targetPath.substring(index);
				}
				else
				{
					targetPath = targetPath + "_" + variant.getWidth() + "x" + variant.getHeight() + ".jpg";
				}
			}
			
			// start download
			activity.startDownload(((PhotoVariant)items.elementAt(which)).getUrl(), targetPath);
		}
		else if (mode == GalleryActivity.DIALOG_SHARE)
		{
			// launch another application
			PhotoVariant variant = ((PhotoVariant)items.elementAt(which));
			// The variant URL is passed as the first MessageFormat argument of the send_photo_text
			// string.
			String string = MessageFormat.format(activity.getString(R.string.send_photo_text), variant.getUrl());
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// A text MIME type lets any app that accepts shared text receive the link.
			shareIntent.setType("text/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_photo_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, string);
			activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_photo_title)));
		}
		
		// dismiss
		dialog.dismiss();
		// Removing the dialog by its mode id drops the cached instance, so the next showDialog
		// builds it again with fresh items.
		activity.removeDialog(mode);
	}
}
