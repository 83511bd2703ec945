/*
 * Receives the outcome of one queued grid image download on the thread whose looper it was created
 * with. A loaded bitmap is stored under its URL in DataManager storage, shown center-cropped and
 * followed by a redraw; message 5 halves the storage and requeues the same URL with this handler.
 */
package org.alretor.android.yandexphotos;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import org.alretor.android.yandexphotos.data.DataManager;

final class GridImageHandler extends Handler {

    private final String imageKey;
    private final ImageView imageView;
    final GridAdapter adapter;

    GridImageHandler(GridAdapter adapter, String imageKey, ImageView imageView) {
        this.adapter = adapter;
        this.imageKey = imageKey;
        this.imageView = imageView;
    }

    @Override
    public final void handleMessage(Message msg) {
        // 1: image loaded; 5: cache is freed and the image is requested again
        if (msg.what == 1) {
            Bitmap image = (Bitmap) msg.obj;
            if (image != null) {
                DataManager.getInstance().getStorage(adapter.context).put(this.imageKey, image);
                this.imageView.setImageDrawable(new BitmapDrawable(image));
                // Matches the scale type getView gives cached images, replacing the stock
                // drawable's CENTER.
                this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                adapter.notifyDataSetChanged();
            }
        } else if (msg.what == 5) {
            DataManager.getInstance().getStorage(adapter.context).evictHalf();
            DataManager.getInstance().getQueue().enqueue(this.imageKey, this);
        }
    }

}
