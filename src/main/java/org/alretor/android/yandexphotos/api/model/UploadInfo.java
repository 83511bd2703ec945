/*
 * Holds one upload's settings and progress, adding the destination URL, visibility, comment and
 * original flags and a sort time to the base transfer fields. Rows are read by column position in
 * the Cursor constructor and written by key in toContentValues, so both must agree with the
 * uploads table layout. The manager makes fresh copies for retries with copyFrom, finds entries in
 * its history list through equals, and saves every entry after each change.
 */
package org.alretor.android.yandexphotos.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.alretor.android.yandexphotos.api.TransferInfo;

/**
 * Contains information about image posting operation.
 */
public class UploadInfo extends TransferInfo {
		/**
		 * setVisibility takes an index into this table: 0 is public, 1 friends and 2 private.
		 */
		public static final String[] VISIBILITIES = { "public", "friends", "private" };

		/**
		 * Read by TimeComparator but neither read from the cursor nor written by toContentValues,
		 * so restored rows start at 0.
		 */
		public long sortTime;

		public boolean disableComments; //comments
		public boolean hideOriginal; //hide original

		public String visibility; //visibility
		public String destUrl;

		/**
		 * destUrl starts non-null because equals calls destUrl.equals on this side.
		 */
		public UploadInfo() {
				this.destUrl = "";
				this.visibility = "";
				this.disableComments = false;
				this.hideOriginal = false;
		}

		/**
		 * Оболочка объекта как есть, главное, чтобы в каждой строке курсора (set)
		 * был набор свойств class
		 *
		 * @param set курсор, полученный из базы данных и соответствующий набору свойств class
		 */
		public UploadInfo(Cursor set) {
				this.destUrl = "";
				this.visibility = "";
				this.disableComments = false;
				this.hideOriginal = false;

				// The indexes must match the query's column order; total size comes from column 11
				// and bytes written from column 12.
				this.uploadId = set.getInt(0);
				this.destUrl = set.getString(1);
				this.userLogin = set.getString(2);
				this.uri = Uri.parse(set.getString(3));
				this.mimeType = set.getString(4);
				this.title = set.getString(5);
				this.path = set.getString(6);
				this.visibility = set.getString(7);
				this.retryCount = set.getInt(8);
				this.nextAttemptTime = set.getLong(9);
				this.backoffDelay = set.getInt(10);
				this.bytesDone = set.getInt(12);
				this.totalBytes = set.getInt(11);
				this.timeStamp = set.getLong(13);
				this.state = set.getInt(14);
				// Flags are stored as integers, and only 1 reads as true.
				this.disableComments = (set.getInt(15) == 1);
				this.hideOriginal = (set.getInt(16) == 1);
				this.album = set.getString(17);
		}

		/**
		 * Copies state from another UploadInfo, resetting the next run time,
		 * back-off delay and attempt count.
		 */
		public final void copyFrom(UploadInfo other) {
				// uploadId is copied as well, so the copy keeps the original's id.
				this.uploadId = other.uploadId;
				this.destUrl = other.destUrl;
				this.userLogin = other.userLogin;
				this.uri = other.uri;
				this.mimeType = other.mimeType;
				this.title = other.title;
				this.path = other.path;
				this.visibility = other.visibility;
				this.bytesDone = other.bytesDone;
				// The copy starts a fresh retry cycle with next attempt 0, back-off 10000 and
				// retry count 0, so shouldGiveUp is false for it.
				this.nextAttemptTime = 0L;
				this.backoffDelay = 10000;
				this.retryCount = 0;
				this.totalBytes = other.totalBytes;
				this.timeStamp = other.timeStamp;
				this.state = other.state;
				this.disableComments = other.disableComments;
				this.hideOriginal = other.hideOriginal;
				this.album = other.album;
		}

		public final void setDisableComments(boolean disableComments) {
				this.disableComments = disableComments;
		}

		public final void setSortTime(long sortTime) {
				this.sortTime = sortTime;
		}

		public final void setHideOriginal(boolean hideOriginal) {
				this.hideOriginal = hideOriginal;
		}

		public final void setDestUrl(String destUrl) {
				this.destUrl = destUrl;
		}

		public final void setVisibility(int index) {
				// Out-of-range indexes such as -1 or 3 leave visibility as it was.
				if ((index >= 0) && (index < VISIBILITIES.length)) {
						this.visibility = VISIBILITIES[index];
				}
		}

		/**
		 * retryCount, state, visibility and sortTime are not compared. uri, destUrl, userLogin,
		 * path, title, mimeType and album must be non-null.
		 */
		@Override
		public boolean equals(Object object) {
				if ((object instanceof UploadInfo)) {
						UploadInfo other = (UploadInfo) object;
						// Progress and retry fields are compared, so an entry stops being equal to
						// itself as saved once its bytes or schedule change; a copyFrom copy
						// equals its source only if the source already had nextAttemptTime 0 and
						// backoffDelay 10000.
						if ((this.uri.equals(other.uri)) && (this.destUrl.equals(other.destUrl)) && (this.userLogin.equals(other.userLogin)) && (this.backoffDelay == other.backoffDelay)
								&& (this.bytesDone == other.bytesDone) && (this.path.equals(other.path)) && (this.title.equals(other.title))
								&& (this.timeStamp == other.timeStamp) && (this.totalBytes == other.totalBytes) && (this.mimeType.equals(other.mimeType))
								&& (this.backoffDelay == other.backoffDelay) && (this.nextAttemptTime == other.nextAttemptTime)
								&& (this.disableComments == other.disableComments) && (this.hideOriginal == other.hideOriginal) && (this.album.equals(other.album)))
								return true;
				}
				// null and objects of other types give false.
				return false;
		}

		/**
		 * Returns whether we should give up on this upload.
		 */
		@Override
		public final boolean shouldGiveUp() {
				// A retry count of 5 still retries; 6 gives up.
				return this.retryCount > 5;
		}

		/**
		 * Some keys differ from the field names, as imageSize holds totalBytes. Readers of the table
		 * must use these keys.
		 */
		@Override
		public final ContentValues toContentValues() {
				// Neither uploadId nor sortTime is written. The flags go in as 1 or 0, which
				// matches the == 1 test in the Cursor constructor.
				ContentValues v = new ContentValues();
				v.put("destUrl", this.destUrl);
				v.put("userLogin", this.userLogin);
				v.put("imageUri", this.uri.toString());
				v.put("mimeType", this.mimeType);
				v.put("mediaTitle", this.title);
				v.put("filename", this.path);
				v.put("visibility", this.visibility);
				v.put("numUploadAttempts", Integer.valueOf(this.retryCount));
				v.put("imageSize", Integer.valueOf(this.totalBytes));
				v.put("nextRunTime", Long.valueOf(this.nextAttemptTime));
				v.put("backOffTime", Integer.valueOf(this.backoffDelay));
				// bytesWritten is stored as a long, while imageSize is stored as an int.
				v.put("bytesWritten", Long.valueOf(this.bytesDone));
				v.put("timeStamp", Long.valueOf(this.timeStamp));
				v.put("state", Integer.valueOf(this.state));
				v.put("disableComments", Integer.valueOf(this.disableComments ? 1 : 0));
				v.put("hideOriginal", Integer.valueOf(this.hideOriginal ? 1 : 0));
				v.put("album", album);
				return v;
		}

		public final String getDestUrl() {
				return this.destUrl;
		}

		public final String getVisibility() {
				return this.visibility;
		}

		public final boolean isDisableComments() {
				return this.disableComments;
		}

		public final boolean isHideOriginal() {
				return this.hideOriginal;
		}

		public final long getSortTime() {
				return this.sortTime;
		}
}
