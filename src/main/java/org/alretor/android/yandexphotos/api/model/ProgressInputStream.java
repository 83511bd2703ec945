/*
 * Counts bytes as the HTTP client reads the upload body. Each read that returns data adds to the
 * shared transfer info and notifies the listener, which in the uploader is the upload manager. The
 * other methods pass straight through to the wrapped stream.
 */
package org.alretor.android.yandexphotos.api.model;

import java.io.IOException;
import java.io.InputStream;

import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferListener;

/**
 * Wraps the upload stream so each read reports the bytes it returned to the listener.
 */
public final class ProgressInputStream extends InputStream {
	private InputStream stream;
	private TransferListener listener;
	private TransferInfo info;
	/**
	 * Set after the first reported read, so the start notice goes out once for each stream.
	 */
	private boolean started;

	public ProgressInputStream(InputStream stream,
			TransferListener listener, TransferInfo info) {
		this.stream = stream;
		this.listener = listener;
		this.info = info;
		this.started = false;
	}

	/**
	 * Adds count to the transfer's done total. With a listener, onUpdate fires on every call, and
	 * onTransferStart fires only once, after the first update.
	 */
	private void reportBytes(int count) {
		this.info.addBytesDone(count);
		if (this.listener != null) {
			this.listener.onUpdate(this.info);
			if (this.started == false) {
				this.listener.onTransferStart();
				this.started = true;
			}
		}
	}

	@Override
	public final int available() throws IOException {
		return this.stream.available();
	}

	@Override
	public final void close() throws IOException {
		this.stream.close();
	}

	@Override
	public final void mark(int readLimit) {
		this.stream.mark(readLimit);
	}

	@Override
	public final boolean markSupported() {
		return this.stream.markSupported();
	}

	@Override
	public final int read() throws IOException {
		int value = this.stream.read();
		if (value != -1) {
			reportBytes(1);
		}
		return value;
	}

	@Override
	public final int read(byte[] buffer) throws IOException {
		// This goes through the three-argument read, so each byte is counted once.
		return read(buffer, 0, buffer.length);
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int count = this.stream.read(buffer, offset, length);
		// A count of 0 or -1 reports nothing; a read of 4096 bytes adds 4096 to bytesDone.
		if (count > 0) {
			reportBytes(count);
		}
		return count;
	}

	@Override
	public final synchronized void reset() throws IOException {
		this.stream.reset();
	}

	@Override
	public final long skip(long count) throws IOException {
		// Skipped bytes are not added to the progress total.
		return this.stream.skip(count);
	}
}
