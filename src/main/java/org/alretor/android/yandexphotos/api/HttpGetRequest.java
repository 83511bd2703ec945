/*
 * Does one GET of the stored url with the given headers and returns the whole body, after
 * checkResponse has turned error statuses into exceptions. executeWithRetry calls it once per
 * attempt, and each call builds a new DefaultHttpClient.
 */
package org.alretor.android.yandexphotos.api;

import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetRequest extends ApiRequest {
    public HttpGetRequest(String url) {
        super(url);
    }
    protected final String execute(final Hashtable ht) throws Exception {
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet(getUrl());
        applyHeaders(httpGet, ht);
        final HttpResponse response = httpclient.execute(httpGet);
        final String data = readStream(response.getEntity().getContent());
        checkResponse(response, data);
        return data;
    }
}
