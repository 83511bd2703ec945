/*
 * Base of the HTTP requests. A subclass's execute sends one request to url: it sets headers with
 * applyHeaders, reads the body with readStream, then passes both to checkResponse. Reading the
 * body first means the body can ride on an HttpStatusException. executeWithRetry wraps execute in
 * up to five attempts with growing pauses, and it rethrows at once only authorization and
 * not-found errors.
 */
package org.alretor.android.yandexphotos.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.message.AbstractHttpMessage;
import org.alretor.android.yandexphotos.data.DataException;
import org.alretor.android.yandexphotos.data.HttpStatusException;

public abstract class ApiRequest {

    protected String url;

    public ApiRequest(final String url) {
        this.url = url;
    }

    protected abstract String execute(final Hashtable ht) throws Exception;

    /**
     * Each line, the last included, gets the platform line separator appended, so original line
     * endings are normalised. The bytes are decoded with the default charset, and an empty stream
     * gives "".
     */
    protected static String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        final StringBuffer data = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in), 8192);
            String line = null;
            final String sep = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                data.append(line + sep);
            }
        } finally {
            try {
                // Close errors are ignored; this includes a null reader left when building it
                // failed.
                reader.close();
            } catch (final Exception ex) {
            }
        }
        return data.toString();
    }

    /**
     * A status of 401 or 403 gives HttpStatusException with the body, 404 gives DataException, and
     * 400, 415 or 500 give a plain Exception that executeWithRetry retries. Any other status, even
     * another 4xx or 5xx, counts as success.
     */
    protected static void checkResponse(HttpResponse response, String data)
            throws Exception {
        final int status = response.getStatusLine().getStatusCode();
        if ((status == 401) || (status == 403)) {
            throw new HttpStatusException(status, response.getStatusLine()
                    .getReasonPhrase(), data);
        }
        if (status == 404) {
            throw new DataException();
        }
        if (status == 500 || status == 400 || status == 415) {
            throw new Exception();
        }
    }

    /**
     * Each key and value is cast to String, and setHeader replaces any header already set under
     * that name.
     */
    protected static void applyHeaders(final AbstractHttpMessage httpbase,
            Hashtable headers) {
        if (headers == null) {
            return;
        }
        for (final Enumeration e = headers.keys(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();
            final String value = (String) headers.get(key);
            httpbase.setHeader(key, value);
        }
    }

    protected final String getUrl() {
        return url;
    }

    /**
     * The pause is added up: the 1st to 5th failures sleep 5, 10, 15, 20 and 25 seconds, including
     * after the last attempt. An empty body with no exception is retried too, at once if nothing
     * has failed yet.
     */
    protected final String executeWithRetry(final Hashtable ht) throws Exception {
        final int retryCount = 5;
        final int retryPauseTime = 5000;
        String data = "";
        int sleepTime = 0;

        for (int i = 0; i < retryCount && data.equals(""); i++) {
            try {
                data = execute(ht);
            } catch (final MalformedURLException e) {
                e.printStackTrace();
                sleepTime += retryPauseTime;
            } catch (DataException de) {
                throw de;
            } catch (HttpStatusException hse) {
                throw hse;
            } catch (Exception e) {
                e.printStackTrace();
                sleepTime += retryPauseTime;
            }
            if (sleepTime != 0) {
                try {
                    // An interrupt cuts the pause short and the loop goes on.
                    Thread.sleep(sleepTime);
                    Thread.yield();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
