/*
 * Feeds the albums list a flat sequence in which each user added through addUsers is followed by
 * that user's albums. getView inflates list_item only when the row view has no tag. It caches the
 * child views in an AlbumItemHolder stored as the tag, then shows the header part or the album
 * part depending on the entry's type. String and User entries render as headers, and Album entries
 * as album rows. An entry of any other type leaves the recycled view as it last was.
 */
package org.alretor.android.yandexphotos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.User;

/**
 * List adapter for albums activity
 * 
 */
final class AlbumsListAdapter extends BaseAdapter
{
	// fields
	final AlbumsActivity activity;
	/**
	 * Raw Vector of mixed entries (String, User, Album) whose order is the display order.
	 */
	private Vector items = new Vector();

	// constructor
	public AlbumsListAdapter(AlbumsActivity activity) 
	{
		this.activity = activity;
	}

	// clear list adapater items
	public final void clearItems()
	{
		// The list view is not notified here; it sees the change only on the next addUsers call.
		items.clear();
	}
	
	// add new data to adapter items
	public final void addUsers(User user, Vector albums)
	{
        // add items
        items.add(user);
        // A null album list still adds the user header, so a user with no albums shows as a single
        // row.
        if (albums != null)
        {
            items.addAll(albums);
        }
        
        // notify adapter
        notifyDataSetChanged();
	}
	
	// get item count
	public final int getCount()
	{
		return items.size();
	}

	// get item under position
	public final Object getItem(int position) 
	{
		return items.elementAt(position);
	}

	//  get item id by position
	public final long getItemId(int position) 
	{
		// Ids are just positions, so they shift whenever items are cleared or added.
		return position;
	}

	// get view from list at needed position
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		final Object entry = items.elementAt(position);
		AlbumItemHolder holder;
		// A view without a tag was not built by this adapter and is inflated fresh; otherwise the
		// holder in its tag is reused.
		if (convertView == null || convertView.getTag() == null)
		{
			// create layout
			convertView = activity.inflater.inflate(R.layout.list_item, null);
			
			// create holder
			holder = new AlbumItemHolder();
			// findViewById returns null when the layout lacks an id, which is why every holder
			// field is null-checked below.
			holder.albumEntry = (LinearLayout)((LinearLayout)convertView).findViewById(R.id.album_entry);
			holder.albumIcon = (ImageView)((LinearLayout)convertView).findViewById(R.id.album_icon);
			holder.albumTitle = (TextView)((LinearLayout)convertView).findViewById(R.id.album_title);
			holder.date = (TextView)((LinearLayout)convertView).findViewById(R.id.date);
			holder.counter = (TextView)((LinearLayout)convertView).findViewById(R.id.counter);
			holder.userEntry = (LinearLayout)((LinearLayout)convertView).findViewById(R.id.user_entry);
			holder.userIcon = (ImageView)((LinearLayout)convertView).findViewById(R.id.user_icon);
			holder.userTitle = (TextView)((LinearLayout)convertView).findViewById(R.id.user_title);
			convertView.setTag(holder);
		}
		else
		{
			// use holder from tag
			holder = (AlbumItemHolder)convertView.getTag();
		}
		
		// check entry
		if (entry instanceof String || entry instanceof User)
		{
			// hide album entry
			if (holder.albumEntry != null)
			{
				// Both sections share one layout, so visibility is set on each call; a recycled
				// view may last have shown the other entry type.
				holder.albumEntry.setVisibility(View.GONE);
			}
			if (holder.userEntry != null)
			{
				holder.userEntry.setVisibility(View.VISIBLE);
			}
			
			// fill title
			if (holder.userTitle != null)
			{
				if (entry instanceof String)
				{
					holder.userTitle.setText((String)entry);
				}
				else if (entry instanceof User)
				{
					holder.userTitle.setText(((User)entry).getName());
				}
			}
		}
		else if (entry instanceof Album)
		{
			// display information
			Album album = (Album)entry;
			if (holder.albumEntry != null)
			{
				holder.albumEntry.setVisibility(View.VISIBLE);
			}
			if (holder.userEntry != null)
			{
				holder.userEntry.setVisibility(View.GONE);
			}
			
			// fill labels
			if (holder.albumTitle != null)
			{
				holder.albumTitle.setText(album.getName());
			}
			if (holder.date != null)
			{
				holder.date.setText(album.getPublished());
			}
			if (holder.counter != null)
			{
				// An album with 12 images shows "Photos: 12".
				holder.counter.setText("Photos: " + album.getImageCount());
			}
			
			// album icon is left unchanged
		}
		
		// return item
		return convertView;
	}
}
