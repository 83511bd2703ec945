package org.alretor.android.yandexphotos.api.download;

import java.util.Comparator;

/**
 * Orders tasks by time stamp in descending order, which puts the newest finish time first.
 */
final class TaskComparator implements Comparator {

   @Override
   public final int compare(final Object o1, final Object o2)
   {
	   DownloadTask first = (DownloadTask)o1;
	   DownloadTask second = (DownloadTask)o2;
       // For sizes 2000 and 1000 the result is -1000, so the 2000 task comes first. The long
       // difference is cast to int.
       return first != null && second != null ? (int)(second.getTimeStamp() - first.getTimeStamp()) : -1;
   }
}
