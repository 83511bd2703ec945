/*
 * Renders upload history rows from a list of UploadInfo that starts empty and that setItems
 * replaces. Each row gets a title with a size label, a timestamp, a thumbnail from the shared
 * BitmapCache or a placeholder while this adapter's ThumbnailLoader fetches it through
 * HistoryThumbnailHandler, and a status chosen from suspended, queued, uploading or sent. release
 * stops the loader and drops the context, cache and placeholder; HistoryThumbnailHandler checks
 * that the cache is not null, so thumbnails that arrive later are discarded.
 */
package org.alretor.android.yandexphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.alretor.android.yandexphotos.data.BitmapCache;
import org.alretor.android.yandexphotos.data.ThumbnailLoader;
import org.alretor.android.yandexphotos.api.model.UploadInfo;

public final class UploadHistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList items = new ArrayList();
    /**
     * Base for the KB and MB labels, a double so divisions keep fractions: 1536 / 1024.0 = 1.5.
     */
    private static double kilobyteSize = 1024.0;
    private Bitmap placeholderBitmap;
    private Context context;
    BitmapCache imageCache;
    private ThumbnailLoader thumbnailLoader;

    public UploadHistoryAdapter(Context context, BitmapCache imageCache) {
        this.context = context;
        this.imageCache = imageCache;
        this.inflater = LayoutInflater.from(context);
        // Each adapter owns its own loader, which only release stops.
        this.thumbnailLoader = new ThumbnailLoader(context);
        // Decoded once and reused for every row still waiting for its thumbnail.
        this.placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image);
    }

    public final void setItems(ArrayList data) {
        // Swaps the list reference without notifying, so the view redraws only after
        // notifyDataSetChanged is called.
        this.items = data;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final UploadInfo uploadInfo = (UploadInfo) this.items.get(position);
        HistoryViewHolder holder = null;
        // Unlike the other adapters, the tag is not checked; any recycled view is assumed to carry
        // a HistoryViewHolder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.currentupload, null);
            holder = new HistoryViewHolder();
            holder.icon = (ImageView) ((LinearLayout) convertView).findViewById(R.id.icon);
            LinearLayout linear = (LinearLayout) ((LinearLayout) convertView).findViewById(R.id.upload_linear_layout);
            holder.title = (TextView) linear.findViewById(R.id.upload_to);
            holder.timestamp = (TextView) linear.findViewById(R.id.timestamp);
            holder.fileDetails = (TextView) linear.findViewById(R.id.file_details);
            holder.fileDetails.setText(formatUploadLabel(uploadInfo, this.context));
            holder.progressBar = (ProgressBar) linear.findViewById(R.id.progress_horizontal);
            holder.uploadingIcon = (ImageView) ((LinearLayout) convertView).findViewById(R.id.uploading);
            Log.v("HistoryAdapter", "Bar Id set to uploadInfo.getId() = " + uploadInfo.getUploadId());
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }
        holder.fileDetails.setText(formatUploadLabel(uploadInfo, this.context));
        // getTimeStamp is read as milliseconds since the epoch for the timestamp text.
        Date uploadDate = new Date(uploadInfo.getTimeStamp());
        String timestamp = DateFormat.getLongDateFormat(this.context).format(uploadDate) + " " + DateFormat.getTimeFormat(this.context).format(uploadDate);        
        holder.timestamp.setText(timestamp);
        // Math.abs keeps the view id non-negative except for Integer.MIN_VALUE, which stays
        // negative.
        holder.progressBar.setId(Math.abs(uploadInfo.getUploadId()));
        ImageView imageThumbnail = holder.icon;
        // Without a URI, no thumbnail is looked up or queued.
        if ((uploadInfo != null) && (uploadInfo.getUri() != null)) {
            Bitmap bitmap = imageCache.get(uploadInfo.getUri().toString());
            if (bitmap != null) {
                imageThumbnail.setImageBitmap(bitmap);
            } else {
                imageThumbnail.setImageBitmap(this.placeholderBitmap);
                HistoryThumbnailHandler handler = new HistoryThumbnailHandler(this, uploadInfo, imageThumbnail);
                thumbnailLoader.enqueue(uploadInfo, handler);
            }
        }
        // Percentage of getBytesDone over getTotalBytes, truncated to int. For example, 512 of 2048
        // gives 25.
        holder.progressBar.setProgress((int)((uploadInfo.getBytesDone() * 100.0f) / uploadInfo.getTotalBytes()));
        // Label used by every status text, e.g. login ann and album Trips give "ann / Trips".
        String fullLabel = uploadInfo.getUserLogin() + " / " + uploadInfo.album;
        // Suspended is checked first, so a suspended upload reads as failed even when some bytes
        // were sent.
        if (uploadInfo.isSuspended()) {
            holder.title.setText(MessageFormat.format(this.context.getString(R.string.upload_failed_to), new Object[] {fullLabel}));
            holder.progressBar.setVisibility(View.GONE);
            holder.uploadingIcon.setVisibility(View.GONE);
        } else if (uploadInfo.getBytesDone() == 0) {
            // Not suspended and nothing sent yet reads as queued.
            holder.title.setText(MessageFormat.format(this.context.getString(R.string.queued_to), new Object[] {fullLabel}));
            holder.progressBar.setVisibility(View.GONE);
            holder.uploadingIcon.setVisibility(View.GONE);
        } else if (uploadInfo.getBytesDone() < uploadInfo.getTotalBytes()) {
            // Only this in-progress state shows the bar and uploading icon; the other three states
            // hide both.
            holder.title.setText(MessageFormat.format(this.context.getString(R.string.uploading_to), new Object[] {fullLabel}));
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.uploadingIcon.setVisibility(View.VISIBLE);
        } else if (uploadInfo.getBytesDone() >= uploadInfo.getTotalBytes()) {
            // Reached once some bytes were sent and the sent count meets or exceeds the total.
            holder.title.setText(MessageFormat.format(this.context.getString(R.string.sent_to), new Object[] {fullLabel}));
            holder.progressBar.setVisibility(View.GONE);
            holder.uploadingIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Appends the size to the title with 1024 as the base: under 1024 bytes as a whole byte count,
     * under 1024 KB in kilobytes, otherwise in megabytes.
     */
    private static String formatUploadLabel(UploadInfo uploadInfo, Context context) {
        String uploadLabel = uploadInfo.getTitle();
        int totalBytes = uploadInfo.getTotalBytes();
        if (totalBytes / 1024 == 0) {
            uploadLabel = uploadLabel + " " + totalBytes + " " + context.getString(R.string.byte_notation);
        } else if ((totalBytes / kilobyteSize) < kilobyteSize) {
            uploadLabel = uploadLabel + " " + formatDecimal(totalBytes / kilobyteSize) + " " + context.getString(R.string.kilobyte_notation);
        } else {
            uploadLabel = uploadLabel + " " + formatDecimal((totalBytes / kilobyteSize) / kilobyteSize) + " " + context.getString(R.string.megabyte_notation);
        }
        return uploadLabel;
    }

    /**
     * Truncates, without rounding, to one digit after the point by cutting the Double.toString
     * text: 1.96 gives "1.9", while 1.5 is returned unchanged as "1.5".
     */
    private static String formatDecimal(double input) {
        String result = Double.toString(input);
        if (result.indexOf(".") < (result.length() - 2)) {
            return result.substring(0, result.indexOf(".") + 2);
        }
        return result;
    }

    /**
     * After this call getView must not run, since it reads the context and cache cleared here.
     */
    public final void release() {
        thumbnailLoader.stop();
        context = null;
        imageCache = null;
        placeholderBitmap = null;
    }

}
