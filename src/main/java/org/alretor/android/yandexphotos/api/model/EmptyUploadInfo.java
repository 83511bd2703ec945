/*
 * A single default UploadInfo, created on first use and returned by the manager's nextItem when no
 * upload is queued.
 */
package org.alretor.android.yandexphotos.api.model;

public final class EmptyUploadInfo extends UploadInfo {
	private static EmptyUploadInfo instance = null;

	private EmptyUploadInfo() {
	}

	public static EmptyUploadInfo getInstance() {
		if (instance == null)
			instance = new EmptyUploadInfo();
		return instance;
	}
}
