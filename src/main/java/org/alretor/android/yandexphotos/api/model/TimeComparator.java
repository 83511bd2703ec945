/*
 * Orders uploads ascending by sortTime, so 100 comes before 200, and equal times compare as 0.
 * Unlike PriorityComparator, it reads sortTime, not timeStamp.
 */
package org.alretor.android.yandexphotos.api.model;

import java.util.Comparator;

/**
 * Comparator для сравнения времени закачек внутри списков
 */
public final class TimeComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		UploadInfo firstInfo = (UploadInfo) first;
		UploadInfo secondInfo = (UploadInfo) second;
		if (firstInfo.getSortTime() > secondInfo.getSortTime())
			return 1;
		if (firstInfo.getSortTime() < secondInfo.getSortTime())
			return -1;
		return 0;
	}
}
