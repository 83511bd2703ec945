/*
 * Does one PUT of a fixed string body to the stored url with the given headers, and returns the
 * response body after checkResponse. Each attempt from executeWithRetry builds a new client and
 * entity from the same body.
 */
package org.alretor.android.yandexphotos.api;

import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPutRequest extends ApiRequest {
    /**
     * Set once in the constructor and sent unchanged on every retry.
     */
    private String body;
    public HttpPutRequest(String url, String body) {
        super(url);
        this.body = body;
    }
    protected final String execute(final Hashtable ht) throws Exception {
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPut httpPut = new HttpPut(getUrl());
        applyHeaders(httpPut, ht);
        // The body is encoded as UTF-8 bytes.
        final StringEntity entity = new StringEntity(body, "UTF-8");
        httpPut.setEntity(entity);
        final HttpResponse response = httpclient.execute(httpPut);
        final String data = readStream(response.getEntity().getContent());
        checkResponse(response, data);
        return data;
    }
}
