/*
 * Produces small bitmaps for images held in the device media store, starting from a file or
 * content URI. getThumbnail turns a file path into a media-store image URI, looks up a stored
 * thumbnail through the image-to-thumbnail id map that loadThumbnailIds builds, and decodes it
 * with decodeThumbnail, falling back to the full image. The result is cropped to the requested
 * size and rotated by the orientation read in getOrientation. When no bitmap can be produced, the
 * shared placeholder is returned instead. The id map and the placeholder are kept on the instance
 * once they have been filled.
 */
package org.alretor.android.yandexphotos.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.alretor.android.yandexphotos.R;

public final class ThumbnailFactory {
	
	/**
	 * Doubles k until it reaches at least n, then halves it. Called with k=4 the result is never
	 * below 2: n=20 goes 4, 8, 16, 32 and returns 16, while n=3 returns 2.
	 */
	private static int calcSampleSize(int n, int k) {
		while (n > k) {
			k *= 2;
		}
		k /= 2;
		return k;		
	}
	
	/**
	 * Maps media-store image ids to their thumbnail ids, both as strings; stays null until a query
	 * returns at least one thumbnail row.
	 */
	protected Hashtable thumbnailIds;
	/**
	 * Decoded on first use by getPlaceholder and reused for every later failure.
	 */
	protected Bitmap placeholder = null;
	protected Context context;
	
	public ThumbnailFactory(final Context context) {
		this.context = context;
	}
		
    /**
     * Reads the orientation column for the given media-store image id and returns it in degrees; a
     * missing row, empty value or unparsable text all yield 0.
     */
    private int getOrientation(final String imageId) {
        Cursor cursor = null;
        String value = "0";
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        String where = MediaStore.Images.Media._ID + "=?";
        try {
            cursor = context.getContentResolver().query(
            	MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] {imageId}, null
            );
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            if (cursor.moveToFirst()) {
        		value = cursor.getString(columnIndex);
        		if (value == null || value.equals("")) {
        			value = "0";
        		}
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    	int intValue = 0;
		// Parse errors are swallowed, so a malformed value becomes 0 rather than failing the
		// thumbnail.
		try {
			intValue = Integer.parseInt(value);
		} catch (Exception e) {}
		return intValue;
    }
	
	private Bitmap getPlaceholder() {
		if (placeholder == null) {
			placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.image);
		}
		return placeholder;
	}

	/**
	 * Decodes the bitmap at imageUri, downsampled toward w by h when both are positive and at full
	 * size otherwise; returns null when the stream cannot be opened or decoding fails.
	 */
	private Bitmap decodeThumbnail(final int w, final int h, final Uri imageUri) {
		Bitmap resultImage = null;
		InputStream input = null;        
		try {
			ContentResolver resolver = context.getContentResolver();
			input = new BufferedInputStream(resolver.openInputStream(imageUri), 32788);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
	        if (w > 0 && h > 0) {
				// This pass reads only the image dimensions but consumes the stream, so the stream
				// is closed and a fresh one is opened before the real decode.
				options.inJustDecodeBounds = true;
				options.inSampleSize = 1;
				BitmapFactory.decodeStream(input, null, options);
				try {
					input.close();
				} catch (IOException ignored) {}
				options.inJustDecodeBounds = false;
				// The ratio uses the longer side: a 2048x1536 image with w=100 gives 20, which
				// calcSampleSize turns into an inSampleSize of 16.
				int sampleSize = options.outWidth >= options.outHeight ?
						options.outWidth / w : options.outHeight / h;
				options.inSampleSize = calcSampleSize(sampleSize, 4);        		
	        }
			input = new BufferedInputStream(resolver.openInputStream(imageUri), 32788);
            resultImage = BitmapFactory.decodeStream(input, null, options);
		}
        catch (FileNotFoundException ex) {
        	ex.printStackTrace();
        }
        catch (IllegalStateException ex) {
        } finally {
            if (input != null) {
                try {
                	input.close();
                } catch (IOException ignored) {}
            }
        }
		return resultImage;
	}
	
	/**
	 * Runs under the instance lock so two threads never fill the map at the same time.
	 */
	private void loadThumbnailIds() {
        synchronized (this) {
	        Cursor cursor = context.getContentResolver().query(
	        	MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
	        	null, null, null, MediaStore.Images.Thumbnails._ID
	        );
	        if (cursor != null) {
	        	if (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	thumbnailIds = new Hashtable();
		        	do {
		                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID));
		                String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
		                if (id != null && imageId != null) {
		                	// Rows are sorted by thumbnail id, so when one image has several
		                	// thumbnails the highest id ends up in the map.
		                	thumbnailIds.put(imageId, id);
		                }
		        	} while(cursor.moveToNext());
	        	}
        		cursor.close();
	        }
        }
	}
	
	/**
	 * Returns a bitmap no larger than w by h, rotated by the image orientation, or the placeholder
	 * when the image cannot be found or decoded.
	 */
	public final Bitmap getThumbnail(int w, int h, final Uri imageUri) {
		Uri fixImageUri = null;
		// A file URI is resolved by matching its path against the DATA column; if no row matches,
		// fixImageUri stays null and the placeholder is returned.
		if (imageUri.getScheme().equalsIgnoreCase("file")) {
	        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        String where = MediaStore.Images.Media.DATA + "=?";
	        Cursor cursor = context.getContentResolver().query(contentUri, new String[] {MediaStore.Images.Media._ID}, where, new String[] {imageUri.getPath()}, null);
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		fixImageUri = ContentUris.withAppendedId(contentUri, cursor.getInt(0));
	        	}
	        	cursor.close();
	        }
		} else {
			fixImageUri = imageUri;
		}
        
		Bitmap resultImage = null;

        if (fixImageUri != null) {
	        // Loaded lazily on the first request; if the store had no thumbnails the map stays
	        // null and the query is repeated on the next call.
	        if (thumbnailIds == null) {
	        	loadThumbnailIds();
	        }
	        
	        Uri thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	        String lastImageSegment = fixImageUri.getLastPathSegment();
	        // The last path segment of a media-store image URI is the image id and serves as the
	        // key; without a mapping, the image id itself is tried as a thumbnail id.
	        if (thumbnailIds != null && thumbnailIds.get(lastImageSegment) != null) {
	        	thumbnailUri = Uri.withAppendedPath(thumbnailUri, (String)thumbnailIds.get(lastImageSegment));
	        } else {
	        	thumbnailUri = Uri.withAppendedPath(thumbnailUri, lastImageSegment);
	        }
	        int imageOrientation = getOrientation(fixImageUri.getLastPathSegment());
	        // Images stored at 90 degrees get a fixed 100 by 150 target instead of the requested
	        // size.
	        if (imageOrientation == 90) {
	        	w = 100;
	        	h = 150;
	        }
	        
	        resultImage = decodeThumbnail(w, h, thumbnailUri);
	        
	        // No decodable thumbnail was found, so the full image is decoded with the same
	        // downsampling.
	        if (resultImage == null) {
	        	resultImage = decodeThumbnail(w, h, fixImageUri);
	        }
	        
	        if (resultImage != null) {
       			// The crop size is clamped to the decoded bitmap, since createBitmap needs the
       			// region to fit inside the source.
       			if (w > resultImage.getWidth()) {
        			w = resultImage.getWidth();
        		}
       			if (h > resultImage.getHeight()) {
        			h = resultImage.getHeight();
        		}
	            Log.v("ImagesThumbnailsFactory", "resizeAndRotateBitmap(), w: " + w + ", h: " + h + ", o: " + imageOrientation);
	            Matrix m = new Matrix();
	            m.postRotate(imageOrientation);
	            // Takes the top-left w by h region and rotates it by the orientation with
	            // filtering, so a rotated result has its width and height swapped.
	            resultImage = Bitmap.createBitmap(resultImage, 0, 0, w, h, m, true); 
	            if (resultImage == null) {
	            	resultImage = getPlaceholder();
	            }
	        } else {
	        	resultImage = getPlaceholder();
	        }
        } else {
        	resultImage = getPlaceholder();
        }
        return resultImage;
	}
}
