/*
 * Polls the task once a second while it has bytes left and its owner is still running, and clears
 * the owner's running flag as soon as the task reports it is done, which also ends this loop.
 */
package org.alretor.android.yandexphotos.api.download;

import android.util.Log;

import org.alretor.android.yandexphotos.api.TransferInfo;

final class CancelWatcher extends Thread {
	private final TransferInfo task;
	final FileDownloader owner;

	CancelWatcher(final FileDownloader owner, final TransferInfo task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		while (task.getBytesDone() < task.getTotalBytes() && owner.running) {
			if (task.isDone()) {
				Log.v("UploadMethodObject", "Cancelling upload and stopping thread to check for cancellation");
				owner.running = false;
			}

			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
