/*
 * Resumes a download by asking the server, through an HTTP Range header, for the bytes past the
 * current length of the local file.
 */
package io.selrera.poiclib;

import org.apache.http.client.methods.HttpUriRequest;

abstract class ResumableDownload extends FileDownloader {
    private boolean resuming;
    private long resumeOffset;

    public final void applyRange(HttpUriRequest request) {
        // Only an existing, writable file changes resumeOffset; otherwise it keeps its earlier
        // value, which starts at 0.
        if (file.exists() && file.canWrite()) {
            resumeOffset = file.length();
        }
        if (resumeOffset > 0) {
            resuming = true;
            // For example, a 1024-byte file gives "bytes=1024-", which asks for everything from
            // byte 1024 on.
            request.setHeader("Range", "bytes=" + resumeOffset + "-");
        }
    }
}
