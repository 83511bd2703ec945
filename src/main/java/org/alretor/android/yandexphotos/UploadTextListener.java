/*
 * Text watcher that copies the whole edited text into the upload's title after each change; the
 * before-change and during-change callbacks do nothing.
 */
package org.alretor.android.yandexphotos;

import android.text.Editable;
import android.text.TextWatcher;

final class UploadTextListener extends UploadListenerBase implements TextWatcher
{
	// fields
	final UploadPhotosActivity activity;

	// constructor
	UploadTextListener(UploadPhotosActivity activity)
	{
		super(activity);
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable text)
	{
		// Edits made before setUpload is called are not stored, so the title reflects only later
		// changes.
		if (getUpload() != null)
		{
			getUpload().setTitle(text.toString());
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
		// do nothing
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count)
	{
		// do nothing
	}

}
