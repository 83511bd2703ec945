/*
 * Holds the state of one queued upload or download: its identity, progress, retry timing and a
 * ready, done or suspended state. UploadRunner checks getNextAttemptTime and isDone before each
 * attempt. After a failure it calls incrementRetry, then the subclass's shouldGiveUp, then
 * scheduleBackoff. Subclasses define when to give up and how the item is stored through
 * toContentValues. Fields are read and written without synchronisation.
 */
package org.alretor.android.yandexphotos.api;

import android.content.ContentValues;
import android.net.Uri;

public abstract class TransferInfo {

    protected int uploadId;
    
    /**
     * Starts as an empty Uri, which hasNoUri treats the same as null.
     */
    protected Uri uri = Uri.parse("");
    protected String title = "";
    protected String path = "";
    protected long bytesDone = 0;
    protected long timeStamp;
    /**
     * 0 means due at once, since the runner tests nextAttemptTime < now.
     */
    protected long nextAttemptTime = 0;
    /**
     * The delay in ms for the next backoff: it doubles after each use and is capped at 256000.
     */
    protected int backoffDelay = 10000;
    protected int retryCount;
    protected String mimeType = "";
    protected int totalBytes;
    // 0 = ready, 1 = done, 2 = suspended
    protected int state = 0;
    protected String userLogin = "";
    public String album="";

    public final int getUploadId() {
        return uploadId;
    }

    public final void setUploadId(int id) {
        this.uploadId = id;
    }

    public final void setBytesDone(final long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public final void setUri(final Uri uri) {
        this.uri = uri;
    }

    public final void setUserLogin(final String userLogin) {
        this.userLogin = userLogin;
    }

    public final void setSuspended(final boolean suspended) {
        // Resuming sets state 0, which also clears a done state.
        state = suspended ? 2 : 0;
    }

    public final String getUserLogin() {
        return userLogin;
    }

    public final void addBytesDone(final int delta) {
        bytesDone += delta;
    }

    public final void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTotalBytes(final int totalBytes) {
        this.totalBytes = totalBytes;
    }

    public final void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public final long getBytesDone() {
        return bytesDone;
    }

    public final void setState(final int newState) {
        state = newState;
    }
    
    public final long getNextAttemptTime() {
        return nextAttemptTime;
    }

    public final void resetNextAttemptTime() {
        nextAttemptTime = 0;
    }

    public final void scheduleBackoff() {
        // Exponential backoff between attempts:
        // Retry 1: 10 seconds
        // Retry 2: 20 seconds
        // Retry 3: 40 seconds
        // Retry 4: 80 seconds
        // Retry 5: 160 seconds
        // Retry 6 and later: 256 seconds
        nextAttemptTime = System.currentTimeMillis() + backoffDelay;
        // The delay just applied is the value before doubling. resetNextAttemptTime does not reset
        // backoffDelay, so later failures keep the longer delays.
        backoffDelay *= 2;
        if (backoffDelay > 256000) {
            backoffDelay = 256000;
        }
    }

    public final void incrementRetry() {
        retryCount++;
    }

    public abstract boolean shouldGiveUp();

    public abstract ContentValues toContentValues();

    public final Uri getUri() {
        return uri;
    }

    public boolean hasNoUri() {
        // The null check covers a null passed to setUri.
        return uri == null || uri.toString().equals("");
    }

    public final int getTotalBytes() {
        return totalBytes;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final long getTimeStamp() {
        return timeStamp;
    }

    public final boolean isReady() {
        return state == 0;
    }

    public final boolean isDone() {
        return state == 1;
    }

    public final void markDone() {
        state = 1;
    }

    public final boolean isSuspended() {
        return state == 2;
    }
}
