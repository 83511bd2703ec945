package org.alretor.android.yandexphotos.api.model;

import java.util.Comparator;

/**
 * Comparator, сортирующий закачки по убыванию getTimeStamp()
 */
final class PriorityComparator implements Comparator {
	/**
	 * Sorts descending by getTimeStamp. UploadManager stores a finish time there, so newer entries come
	 * first. The same reference gives 0, and a single null gives -1.
	 */
	@Override
	public final int compare(Object first, Object second) {
		int i = 0;
		UploadInfo firstInfo = (UploadInfo) first;
		UploadInfo secondInfo = (UploadInfo) second;
		if (firstInfo != secondInfo)
			if ((firstInfo == null) || (secondInfo == null))
				i = -1;
			else if (secondInfo.getTimeStamp() != firstInfo.getTimeStamp())
				i = secondInfo.getTimeStamp() > firstInfo.getTimeStamp() ? 1 : -1;
		return i;
	}
}
