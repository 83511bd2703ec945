/*
 * Holds the album-row and user-row child views of one list item, so a recycled row need not look
 * them up again.
 */
package org.alretor.android.yandexphotos;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Album item holder
 * 
 */
final class AlbumItemHolder
{
	// fields
	LinearLayout albumEntry;
	ImageView albumIcon;
	TextView albumTitle;
	TextView date;
	TextView counter;
	LinearLayout userEntry;
	ImageView userIcon;
	TextView userTitle;
}
