/*
 * A single shared empty DownloadTask that DownloadManager.nextItem returns when no downloads are
 * active.
 */
package org.alretor.android.yandexphotos.api.download;

public final class IdleTask extends DownloadTask {
	private static IdleTask instance;

	public static IdleTask getInstance() {
		if (instance == null) {
			instance = new IdleTask();
		}
		return instance;
	}

	private IdleTask() {

	}

}
