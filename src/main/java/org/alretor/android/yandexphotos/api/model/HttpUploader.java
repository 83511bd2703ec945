package org.alretor.android.yandexphotos.api.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.alretor.android.yandexphotos.api.PhotoUpdateRequest;
import org.alretor.android.yandexphotos.api.TransferCallback;
import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.xml.AtomEntryXml;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataException;
import org.alretor.android.yandexphotos.data.HttpStatusException;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.User;

/**
 * Обслуживает закачку на сервер
 */
public final class HttpUploader implements TransferCallback {
	/**
	 * Package-visible so CancelWatcher can abort the request in flight.
	 */
	HttpPost post = null;
	private PhotoUpdateRequest updateRequest = null;
	/**
	 * CancelWatcher polls this flag. Clearing it ends the watcher loop.
	 */
	boolean running = true;
	private UploadManager manager;

	public HttpUploader(UploadManager uploadManager) {
		this.manager = uploadManager;
	}

	// create stream from uri
	private static InputStream openStream(ContentResolver resolver,
			Uri uri) throws IOException {
		try {
			return resolver.openInputStream(uri);
		} catch (FileNotFoundException notFoundException) {
			notFoundException.printStackTrace();
			Log.e("UploadMethodObject", "No image file found when trying to upload following URI - " + uri.toString());
		}
		// A missing file is logged and becomes a plain IOException, so callers see one failure
		// type.
		throw new IOException();
	}

	/**
	 * Обслуживание отдельно взятой закачки
	 */
	@Override
	public final void onTransfer(TransferInfo transferInfo) {
		try {
			Log.v("UploadMethodObject", "Perform upload");
			if ((transferInfo instanceof UploadInfo)) {
				UploadInfo uploadInfo = (UploadInfo) transferInfo;
				User user = DataAccess.getUser(this.manager.getContext(),
						uploadInfo.getUserLogin());
				InputStream inputStream = openStream(
						this.manager.getContext().getContentResolver(),
						uploadInfo.getUri());
				ProgressInputStream progressStream = new ProgressInputStream(
						inputStream, this.manager, uploadInfo);
				Log.v("UploadMethodObject", "uploadInfo.getTotalBytes(): "
						+ uploadInfo.getTotalBytes());
				// The length is the total from getTotalBytes. With chunking off, it is sent as a
				// fixed Content-Length.
				InputStreamEntity entity = new InputStreamEntity(
						progressStream, uploadInfo.getTotalBytes());
				entity.setChunked(false);
				DefaultHttpClient client = new DefaultHttpClient();
				this.post = new HttpPost(uploadInfo.getDestUrl());
				this.post.setEntity(entity);
				this.post.setHeader("Slug", uploadInfo.getTitle());
				this.post.setHeader("Authorization", "OAuth "
						+ user.getPassword());
				this.post.setHeader("Content-Type", "image/jpeg");
				// The watcher starts before execute, which blocks, so a cancel can abort the
				// request while it is running. running is set again for each upload, since the
				// previous one cleared it.
				this.running = true;
				new CancelWatcher(this, uploadInfo).start();
				HttpResponse response = client.execute(this.post);
				String line = null;
				StringBuffer buffer = new StringBuffer();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));
					String separator = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null)
						buffer.append(line + separator);
				} finally {
					// If getContent failed, reader is still null. That error and any close error
					// are swallowed here, so the original failure propagates.
					try {
						reader.close();
					} catch (Exception closeException) {
					}
				}
				String respBody = buffer.toString();
				int statusCode = response.getStatusLine().getStatusCode();
				// Status mapping: 401 and 403 carry the code, reason and body; 404 gives
				// DataException; any other status from 400 up gives a plain Exception. Any other
				// code is treated as success and parsed.
				if ((statusCode == 401) || (statusCode == 403)) {
					throw new HttpStatusException(statusCode, response
							.getStatusLine().getReasonPhrase(), respBody);
				}
				if (statusCode == 404){
					throw new DataException();
				}
				if (statusCode >= 400) {
					throw new Exception();
				}
				//в ответ приходит копия отправленного объекта - получим его параметры и будем использовать в дальнейшем.
				// The parsed copy carries the upload settings into PhotoUpdateRequest; the two flags
				// are written as "true" or "false".
				PhotoData uploadedPhoto = AtomEntryXml.parse(buffer.toString());
				uploadedPhoto.setTitle(uploadInfo.getTitle());
				uploadedPhoto.setAccess(uploadInfo.getVisibility());
				uploadedPhoto.setDisableComments(""+uploadInfo.isDisableComments());
				uploadedPhoto.setHideOriginal(""+uploadInfo.isHideOriginal());
				updateRequest =  new PhotoUpdateRequest(user, uploadedPhoto);
				updateRequest.executeUpdate();
				// Stops the watcher. Setting bytesDone to the total marks the transfer as
				// finished.
				this.running = false;
				uploadInfo.setBytesDone(uploadInfo.getTotalBytes());
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Пробрасывает любое исключение без объявления throws
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
