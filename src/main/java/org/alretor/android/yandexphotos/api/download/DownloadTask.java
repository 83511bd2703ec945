/*
 * Describes one download: the URL to fetch and the destination file, on top of the progress, retry
 * and timing fields held by TransferInfo. FileDownloader reads getUrl and getPath, where getPath
 * returns destPath, and DownloadManager finds tasks in its lists with equals.
 */
package org.alretor.android.yandexphotos.api.download;

import android.content.ContentValues;

import java.util.Objects;

import org.alretor.android.yandexphotos.api.TransferInfo;

/**
 * Adds a source URL and a target path (destPath) to the inherited TransferInfo fields; destPath is
 * separate from the inherited path.
 */
public class DownloadTask extends TransferInfo {

	protected  String url;
	protected  String destPath;
	
   public final void setUrl(final String url)
   {
       this.url = url;
   }
	
	 public final void setPath(final String destPath)
	   {
	       this.destPath = destPath;
	   }

	/**
	 * Equality also covers progress and time fields such as bytesDone, timeStamp and
	 * nextAttemptTime, so a task stops matching a copy taken before it made progress or was
	 * stamped.
	 */
	@Override
	public boolean equals(final Object compare) {
		if (compare instanceof DownloadTask) {
			final DownloadTask ai = (DownloadTask)compare;
			// Object fields may be null, as on the idle placeholder; two nulls are equal.
			return (Objects.equals(uri, ai.uri) && Objects.equals(userLogin, ai.userLogin) && backoffDelay == ai.backoffDelay && bytesDone == ai.bytesDone && Objects.equals(path, ai.path)
					&& Objects.equals(title, ai.title) && timeStamp == ai.timeStamp && totalBytes == ai.totalBytes && Objects.equals(mimeType, ai.mimeType) && backoffDelay == ai.backoffDelay
					&& nextAttemptTime == ai.nextAttemptTime && Objects.equals(url, ai.url) && Objects.equals(destPath, ai.destPath));
		}
		return false;
	}

	@Override
	public final boolean hasNoUri() {
		return uri == null || uri.toString().equals("");
	}

	@Override
	public final boolean shouldGiveUp() {
		// A task gives up once retryCount reaches 4, and at 3 it still retries.
		return retryCount > 3;
	}

	@Override
	public final ContentValues toContentValues() {

		// No database values are built for downloads, so the result is null.
		return null;
	}
	
	   public final String getUrl()
	   {
	       return url;
	   }
	   public final boolean isUrlEmpty()
	   {
	       if(url == null || url.equals(""))
	       {
	           return true;
	       } else
	       {
	           return false;
	       }
	   }
	   

	   public final String getPath()
	   {
	       return destPath;
	   }
	   
	   
	   
	   public final boolean isPathEmpty()
	   {
	       if(destPath == null || destPath.equals(""))
	       {
	           return true;
	       } else
	       {
	           return false;
	       }
	   }
}
