/*
 * Shows a list of UploadInfo items as thumbnails. Each getView looks up a bitmap keyed by the
 * upload's URI string in the BitmapCache passed in; on a miss it shows a placeholder decoded once
 * at construction and queues the upload on this adapter's own ThumbnailLoader, whose
 * UploadGalleryImageHandler stores the result in that cache and refreshes the list. The imageCache
 * field is package-visible so that handler can write to it.
 */
package org.alretor.android.yandexphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.alretor.android.yandexphotos.data.BitmapCache;
import org.alretor.android.yandexphotos.data.ThumbnailLoader;
import org.alretor.android.yandexphotos.api.model.UploadInfo;

public final class UploadGalleryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList items;
    private Bitmap placeholderBitmap;
    BitmapCache imageCache;
    private ThumbnailLoader thumbnailLoader;

    public UploadGalleryAdapter(Context context, ArrayList data, BitmapCache cache) {
        this.context = context;
        this.items = data;
        this.imageCache = cache;
        this.inflater = LayoutInflater.from(context);
        this.thumbnailLoader = new ThumbnailLoader(context);
        this.placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image);
    }

    public final UploadInfo getUpload(int position) {
        // Casts an element of the raw list: a non-UploadInfo element throws ClassCastException and
        // an out-of-range position throws IndexOutOfBoundsException.
        return (UploadInfo) this.items.get(position);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getUpload(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        UploadInfo upload = getUpload(position);
        UploadGalleryViewHolder holder;
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = this.inflater.inflate(R.layout.upload_gallery_item, null);
            holder = new UploadGalleryViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else { 
            holder = (UploadGalleryViewHolder) convertView.getTag();
        }
        if (holder.image != null) {
            holder.image.setImageResource(R.drawable.image);
        }
        ImageView imageThumbnail = holder.image;
        // Keyed by the URI string, the same key the image handler stores under, so a loaded
        // thumbnail is found on the next bind.
        Bitmap bitmap = imageCache.get(upload.getUri().toString());
        if (bitmap != null) {
            imageThumbnail.setImageBitmap(bitmap);
        } else {
            // The placeholder stays until the handler delivers the thumbnail.
            imageThumbnail.setImageBitmap(this.placeholderBitmap);
            UploadGalleryImageHandler handler = new UploadGalleryImageHandler(this, upload, imageThumbnail);
            thumbnailLoader.enqueue(upload, handler);
        }
        return convertView;
    }

}
