/*
 * Takes a thumbnail delivered for one upload, stores it in the adapter's cache under the upload's
 * URI string, shows it in the bound view and notifies the adapter so rows redraw; a null bitmap is
 * ignored and the placeholder stays.
 */
package org.alretor.android.yandexphotos;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import org.alretor.android.yandexphotos.api.model.UploadInfo;

final class UploadGalleryImageHandler extends Handler {

    private final UploadInfo upload;
    private final ImageView thumbnailView;
    final UploadGalleryAdapter adapter;

    UploadGalleryImageHandler(UploadGalleryAdapter adapter, UploadInfo upload, ImageView thumbnailView) {
        this.adapter = adapter;
        this.upload = upload;
        this.thumbnailView = thumbnailView;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bitmap bitmap = (Bitmap) msg.obj;
        if (bitmap != null) {
            adapter.imageCache.put(upload.getUri().toString(), bitmap);
            thumbnailView.setImageBitmap(bitmap);
            adapter.notifyDataSetChanged();
        }
    }

}
