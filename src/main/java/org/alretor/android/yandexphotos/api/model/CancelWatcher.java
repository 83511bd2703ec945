/*
 * Polls once a second while an upload runs, and aborts the owner's HTTP post once the transfer is
 * marked done, as cancel does, before all bytes are counted.
 */
package org.alretor.android.yandexphotos.api.model;

import android.util.Log;

import org.alretor.android.yandexphotos.api.TransferInfo;

final class CancelWatcher extends Thread {
	final HttpUploader owner;
	private final TransferInfo info;

	CancelWatcher(HttpUploader uploadMethod, TransferInfo uploadInfo) {
		this.owner = uploadMethod;
		this.info = uploadInfo;
	}

	@Override
	public final void run() {
		// The loop ends when every byte is counted or when owner.running is cleared, either here
		// after an abort or by the uploader after success.
		while ((this.info.getBytesDone() < this.info.getTotalBytes())
				&& (this.owner.running)) {
			if (this.info.isDone()) {
				Log.v("UploadMethodObject",
						"Cancelling upload and stopping thread to check for cancellation");
				this.owner.post.abort();
				this.owner.running = false;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}
	}
}
