/*
 * Saves a successful download's body into the file field as the onResponse half of a
 * DownloadCallback. Failure handling goes to an onFailure that this class leaves to subclasses.
 */
package io.selrera.poiclib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Writes a response body into file. A 206 answer is the rest of a range and is appended; any other
 * success replaces the file. A status of 300 or more goes to onFailure and leaves the file alone.
 */
abstract class FileDownloader implements DownloadCallback {
    /**
     * Must be set before onResponse runs; FileOutputStream creates it if it is absent.
     */
    File file;

    @Override
    public void onResponse(HttpResponse httpResponse) throws IOException {
        StatusLine status = httpResponse.getStatusLine();
        HttpEntity entity = httpResponse.getEntity();
        if (status.getStatusCode() >= 300) {
            // The error body is read in full so that onFailure gets it as bytes.
            byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
            onFailure(status.getStatusCode(), httpResponse.getAllHeaders(), body, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            return;
        }
        // The append flag is true only for 206, so a 200 truncates whatever was there before.
        // Try-with-resources closes the stream even if writeTo throws.
        try (OutputStream out = new FileOutputStream(file, status.getStatusCode() == 206)) {
            if (entity != null) {
                entity.writeTo(out);
            }
        }
    }
}
