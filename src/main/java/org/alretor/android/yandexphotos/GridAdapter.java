/*
 * Feeds a PhotoCollection to a grid of square thumbnails. The square's side comes once from a
 * dimension resource and selects the closest image URL; each getView shows a centered stock
 * drawable, then takes the bitmap from DataManager storage or queues a download whose
 * GridImageHandler caches and shows it. Loaded images are center-cropped to fill the cell.
 */
package org.alretor.android.yandexphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoCollection;
import org.alretor.android.yandexphotos.data.PhotoData;

public final class GridAdapter extends BaseAdapter {

    private PhotoCollection items;
    private LayoutInflater inflater;
    private final int imageSize;
    Context context;

    public GridAdapter(Context context, PhotoCollection data) {
        this.context = context; 
        this.items = data;
        this.inflater = LayoutInflater.from(context);        
        // Read once in pixels and used as both width and height when choosing the closest image
        // URL.
        this.imageSize = this.context.getResources().getDimensionPixelSize(R.dimen.grid_image_size);
    }

    @Override
    public final int getCount() {
        return this.items.getImageCount();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.getItem(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PhotoData item = (PhotoData) getItem(position);
        GridViewHolder holder;
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = this.inflater.inflate(R.layout.grid_item, null);
            holder = new GridViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        // Resets both drawable and scale type, so a recycled cell drops the previous image and its
        // CENTER_CROP.
        holder.image.setImageResource(R.drawable.image);
        holder.image.setScaleType(ImageView.ScaleType.CENTER);
        // Placeholder items never load an image.
        if (item.isPlaceholder() == false) {
            final String imageUrl = item.findClosestUrl(this.imageSize, this.imageSize);
            final ImageView imageView = holder.image;
            Bitmap image = DataManager.getInstance().getStorage(context).get(imageUrl);
            // On a miss the handler, bound to this ImageView, later stores the bitmap and switches
            // the view to center-crop.
            if (image == null) {
                GridImageHandler handler = new GridImageHandler(this, imageUrl, imageView);
                DataManager.getInstance().getQueue().enqueue(imageUrl, handler);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(image));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        return convertView;
    }

}
