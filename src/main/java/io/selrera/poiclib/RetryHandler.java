/*
 * Decides, as an Apache HttpClient HttpRequestRetryHandler, whether a request that failed with an
 * IOException is run again. Once executionCount exceeds maxRetries it refuses. Below that limit,
 * recoverable classes are checked before fatal ones, and exceptions in neither set are retried. A
 * retry goes ahead only when the context holds the request, and the handler sleeps retryDelayMs
 * before returning true. A refusal prints the stack trace.
 */
package io.selrera.poiclib;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class RetryHandler implements HttpRequestRetryHandler {
    private static final HashSet<Class<?>> fatalErrors = new HashSet<>();
    private static final HashSet<Class<?>> recoverableErrors = new HashSet<>();
    private final int maxRetries;

    private final int retryDelayMs;

    public RetryHandler(int maxRetries, int retryDelayMs) {
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
    }

    @Override
    public final boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean retry;
        // With maxRetries 3, executions 1 to 3 may be retried and execution 4 is refused.
        if (executionCount > maxRetries) {
            retry = false;
        } else {
            // Recoverable classes win because they are checked first; subclasses also match, e.g.
            // ConnectException counts as a SocketException.
            if (isInstanceOf(recoverableErrors, exception)) {
                retry = true;
            } else {
                // SocketTimeoutException is an InterruptedIOException, so it is refused here and
                // not retried.
                if (isInstanceOf(fatalErrors, exception)) {
                    retry = false;
                } else {
                    // Exceptions listed in neither set, such as a plain IOException, are retried.
                    retry = true;
                }
            }
        }
        // If retry is true but the context has no request attribute, the handler returns false
        // without sleeping or printing anything.
        if (!retry || context.getAttribute(ExecutionContext.HTTP_REQUEST) != null) {
            if (retry) {
                // Blocks the calling thread for the whole delay.
                SystemClock.sleep(retryDelayMs);
            } else {
                exception.printStackTrace();
            }
            return retry;
        } else {
            return false;
        }
    }
    /**
     * Linear scan that uses isInstance, so subclasses of a listed class match as well.
     */
    private static boolean isInstanceOf(HashSet<Class<?>> errors, Throwable t) {
        for (Class<?> err : errors) {
            if (err.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
    static {
        recoverableErrors.add(NoHttpResponseException.class);
        recoverableErrors.add(UnknownHostException.class);
        recoverableErrors.add(SocketException.class);
        fatalErrors.add(InterruptedIOException.class);
        fatalErrors.add(SSLException.class);
    }
}
