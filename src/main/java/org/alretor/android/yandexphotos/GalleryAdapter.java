/*
 * Feeds a PhotoCollection to a view as one screen-sized image with its title per item. Each
 * getView sizes the image from the display metrics, shows a stock drawable, then takes the bitmap
 * from the shared DataManager storage or, on a miss, queues a download whose GalleryImageHandler
 * later shows and caches it. The package-visible context field is what that handler reads to reach
 * the same storage.
 */
package org.alretor.android.yandexphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoCollection;
import org.alretor.android.yandexphotos.data.PhotoData;

public final class GalleryAdapter extends BaseAdapter {

    private PhotoCollection items;
    private LayoutInflater inflater;
    Context context;

    public GalleryAdapter(Context context, PhotoCollection data) {
        this.context = context; 
        this.items = data;
        this.inflater = LayoutInflater.from(context);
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
        final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen width in density-independent units: 480 px at density 1.5 gives 320.
        final int width = Math.round(metrics.widthPixels / metrics.density);
        // Height in the same units less a fixed 53: 800 px at density 1.5 gives 533 - 53 = 480.
        final int height = Math.round(metrics.heightPixels / metrics.density) - 53;
        GalleryViewHolder holder;
        // A recycled view without a holder tag is treated like no view and inflated afresh.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = this.inflater.inflate(R.layout.gallery_item, null);
            holder = new GalleryViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }
        holder.title.setText(item.getTitle());
        holder.image.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Reset to the stock drawable first, so a recycled view does not keep a previous item's
        // image while the new one loads.
        holder.image.setImageResource(R.drawable.image);
        // Placeholder items skip loading and keep the stock drawable.
        if (item.isPlaceholder() == false) {
            final String imageUrl = item.findClosestUrl(width, height);
            final ImageView imageView = holder.image;
            Bitmap image = DataManager.getInstance().getStorage(context).get(imageUrl);
            // The closest URL is both the storage key and the queue key, so a download's result
            // lands under the key the next lookup uses.
            if (image == null) {
                GalleryImageHandler handler = new GalleryImageHandler(this, imageUrl, imageView);
                DataManager.getInstance().getQueue().enqueue(imageUrl, handler);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(image));
            }
        }
        return convertView;
    }

}
