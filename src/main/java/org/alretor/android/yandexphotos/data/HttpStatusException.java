/*
 * Carries an HTTP status code, reason and message as an HttpException. A null reason is stored as
 * an empty string, while getMessage returns the message argument as given, which may be null.
 */
package org.alretor.android.yandexphotos.data;

import org.apache.http.HttpException;

public final class HttpStatusException extends HttpException {

    protected int statusCode;
    protected String reason;
    protected String message;

    public HttpStatusException(int code, String reason, String message) {
        super();
        if (reason == null) {
            reason = "";
        }

        this.statusCode = code;
        this.reason = reason;
        this.message = message;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getMessage() {
        return message;
    }
}
