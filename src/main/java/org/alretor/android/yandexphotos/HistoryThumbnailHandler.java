package org.alretor.android.yandexphotos;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import org.alretor.android.yandexphotos.api.model.UploadInfo;

/**
 * Delivers a loaded history thumbnail. It runs on the looper of the thread that created it in
 * getView.
 */
final class HistoryThumbnailHandler extends Handler {

    private final UploadInfo upload;
    private final ImageView thumbnailView;
    final UploadHistoryAdapter adapter;

    HistoryThumbnailHandler(UploadHistoryAdapter adapter, UploadInfo upload, ImageView thumbnailView) {
        this.adapter = adapter;
        this.upload = upload;
        this.thumbnailView = thumbnailView;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bitmap bitmap = (Bitmap) msg.obj;
        // A null bitmap is ignored, and the placeholder stays. After release the adapter has no
        // cache, and a late thumbnail is dropped.
        if (bitmap != null && adapter.imageCache != null) {
            adapter.imageCache.put(upload.getUri().toString(), bitmap);
            this.thumbnailView.setImageBitmap(bitmap);
            // The stored view may now belong to another row. Rebinding lets every row read its own
            // bitmap from the cache.
            adapter.notifyDataSetChanged();
        }
    }

}
