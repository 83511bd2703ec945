/*
 * Carries out one download: onTransfer fetches the task's URL into a .tmp file beside the target
 * path, reports progress to the DownloadManager after every chunk, and renames the file to its
 * final name once all expected bytes have arrived. A CancelWatcher started for each task reads the
 * shared running flag and may clear it while the transfer goes on. Read failures leave the method
 * as a RuntimeException, and an unknown content length or a matching existing file ends it without
 * writing.
 */
package org.alretor.android.yandexphotos.api.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.alretor.android.yandexphotos.api.TransferCallback;
import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferListener;

public final class FileDownloader implements TransferCallback {
	/**
	 * Shared with CancelWatcher, which loops while it is true and sets it false when the task
	 * reports done, and onTransfer clears it after a finished transfer.
	 */
	boolean running = true;
	private DownloadManager manager;

	public FileDownloader(final DownloadManager manager) {
		this.manager = manager;
	}

	// Finds a free file name next to the given one by appending a counter
	private static File uniqueFile(final File out) {
		// For photo.jpg this tries photo_0.jpg, photo_1.jpg and so on, and a name without a dot
		// gets .jpg, so notes becomes notes_0.jpg.
		int idx = 0;
		String base = out.getName();
		final int dot = base.lastIndexOf(".");
		String extn;
		if (dot != -1) {
			extn = base.substring(dot);
			base = base.substring(0, dot);
		} else {
			extn = ".jpg";
		}

		String path = out.getParentFile().getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}

		while (true) {
			final String testPath = path + base + "_" + idx++ + extn;
			final File result = new File(testPath);
			if (!result.exists()) {
				return result;
			}
		}
	}

	@Override
	public void onTransfer(final TransferInfo item) {
		Log.v("UploadMethodObject", "Perform download");
		if (item instanceof DownloadTask) {
			final DownloadTask task = (DownloadTask) item;

			final CancelWatcher watcher = new CancelWatcher(this, task);
			watcher.start();

			// check that we haven't already downloaded this one. If we have, we
			// may need to handle it.
			final File originalFile = new File(task.getPath());
			File downloadFile = originalFile;
			final File dir = downloadFile.getParentFile();

			if (!dir.exists()) {
				dir.mkdirs();
			}

			InputStream is = null;
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			try {
				final URL url = new URL(task.getUrl());
				final URLConnection conn = url.openConnection();
				conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
				conn.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.addRequestProperty("Accept-Encoding", "gzip,deflate");
				conn.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
				conn.addRequestProperty("Accept-Language", "en-gb,en;q=0.5 ");
				conn.addRequestProperty("Keep-Alive", "300");
				conn.addRequestProperty("Connection", "keep-alive");

				conn.setDoInput(true);

				conn.getContentType();
				final int total = conn.getContentLength();

				// Without a Content-Length the total and the progress cannot be known, so nothing
				// is downloaded.
				if (total == -1) {
					return;
				}

				task.setTotalBytes(total);

				if (downloadFile.exists()) {
					// A file already at the target with exactly the expected length is taken as
					// downloaded, while a different length leads to a new numbered name instead of
					// overwriting.
					if (downloadFile.length() == total) {
						return;
					}
					downloadFile = uniqueFile(downloadFile);
				}

				// touch the file
				if (!downloadFile.getName().endsWith(".tmp")) {
					downloadFile = new File(downloadFile.getAbsolutePath() + ".tmp");
				}

				downloadFile.createNewFile();

				fos = new FileOutputStream(downloadFile);

				is = conn.getInputStream();
				bis = new BufferedInputStream(is, 8192);
				final byte[] bytes = new byte[8192];

				// The manager is the progress listener here, and its onUpdate passes on only every
				// fifth call.
				final TransferListener callback = manager;

				int read = 0;
				int done = 0;
				if (callback != null) {
					callback.onTransferStart();
				}

				// Reads in 8192-byte chunks until the total has come in or the stream ends early.
				while (done < total) {
					read = bis.read(bytes, 0, bytes.length);

					if (read == -1) {
						break;
					}

					done += read;

					fos.write(bytes, 0, read);
					if (callback != null) {
						task.addBytesDone(read);
						callback.onUpdate(task);
					}

				}
				fos.flush();
				// The recorded progress becomes the size of the file on disk rather than the
				// running sum.
				task.setBytesDone(downloadFile.length());

				// On a short read the .tmp file is left behind and not renamed, and the download
				// fails.
				if (done == total) {
					if (downloadFile.getName().endsWith(".tmp")) {
						final String fileName = downloadFile.getAbsolutePath();
						// Cutting the last four characters drops the .tmp suffix, so photo.jpg.tmp
						// becomes photo.jpg.
						final String newName = fileName.substring(0, fileName.length() - 4);
						downloadFile.renameTo(new File(newName));
					}
				} else {
					throw new IOException("Download ended after " + done + " of " + total + " bytes");
				}
			} catch (final IOException ioe) {
				// Thrown on, so the runner counts the download as failed.
				throw new RuntimeException(ioe);
			} catch (final Throwable t) {
				t.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (final Exception ex) {
					}
				}

				if (bis != null) {
					try {
						bis.close();
					} catch (final Exception ex) {
					}
				}

				if (is != null) {
					try {
						is.close();
					} catch (final Exception ex) {
					}
				}
			}
			// Reached only after success or a non-IO throwable; the earlier returns and the failures
			// thrown on leave running unchanged.
			running = false;
		}
	}
}
