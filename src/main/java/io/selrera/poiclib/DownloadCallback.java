/*
 * Receives the stages of a download: start, status, headers, redirect, response body, failure,
 * cancel and finish, plus isRunning to query its state.
 */
package io.selrera.poiclib;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

interface DownloadCallback {
    void onStart();
    void onFinish();
    void onCancel();
    void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
    void onRedirect(URI redirectLocation);
    void onStatus(int status);
    void onHeaders(Header[] headers);
    /**
     * May throw IOException while it reads the response.
     */
    void onResponse(HttpResponse httpResponse) throws IOException;
    boolean isRunning();
}
