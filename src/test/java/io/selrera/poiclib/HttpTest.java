/*
 * Tests the HTTP side against a loopback HttpServer started before each test on a free port. The
 * routes answer with fixed statuses and bodies, and /flaky drops a set number of requests.
 * callbackFor runs one GET through an ApiResponseHandler, turns a thrown IOException into
 * onFailure with status 0, and returns the callbacks that were made. The retry tests count server
 * hits to see how often RetryHandler resends. The download test writes a partial file, lets the
 * download add a Range header from the file's length, and checks that a 206 body is appended and
 * that a 404 leaves the file unchanged.
 */
package io.selrera.poiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Routing API answers, retrying requests and resuming downloads, against a loopback HttpServer,
 * the stand-in for the API and download server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * How many more /flaky requests to drop; each test sets it before sending.
     */
    private final AtomicInteger dropsLeft = new AtomicInteger();
    /**
     * Counts every /flaky request that reaches the server, whether it was dropped or answered.
     */
    private final AtomicInteger flakyRequests = new AtomicInteger();
    /**
     * Range header of the latest request to a routed path; volatile because the server thread
     * writes it and the test thread reads it.
     */
    private volatile String range;

    private void route(String path, int status, String body) {
        server.createContext(path, exchange -> {
            // Taken before answering, so it is set by the time execute returns.
            range = exchange.getRequestHeaders().getFirst("Range");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/ok", 200, "{\"a\":1}");
        route("/denied", 403, "{\"code\":7,\"error\":\"no\"}");
        route("/array", 200, "[1]");
        route("/text", 500, "oops");
        route("/rest", 206, "efgh");
        route("/missing", 404, "gone");
        server.createContext("/flaky", exchange -> {
            flakyRequests.incrementAndGet();
            // getAndDecrement compares the value before decrementing. With 1, the first request is
            // dropped and the second answered; the counter then goes negative, which still
            // answers.
            if (dropsLeft.getAndDecrement() > 0) {
                // The server closes the connection with no response
                throw new RuntimeException("dropped");
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Calls are joined with ", ", so matching a single expected name also checks that exactly one
     * callback was made.
     */
    private static String callbackFor(String url) {
        List<String> calls = new ArrayList<>();
        ApiResponseHandler handler = new ApiResponseHandler("test") {
            @Override
            protected void onSuccess(org.json.JSONObject response) {
                calls.add("onSuccess " + response);
            }

            @Override
            protected void onFailure() {
                calls.add("onFailure");
            }

            @Override
            protected void onHttpError(int statusCode) {
                calls.add("onHttpError " + statusCode);
            }

            @Override
            protected void onNetworkError() {
                calls.add("onNetworkError");
            }
        };
        try {
            handler.onResponse(new DefaultHttpClient().execute(new HttpGet(url)));
        } catch (IOException e) {
            // A request that threw goes to onFailure with status 0 and no headers or body.
            handler.onFailure(0, null, null, e);
        }
        return String.join(", ", calls);
    }

    @Test
    public void apiAnswersReachOneCallbackEach() {
        assertEquals("onSuccess {\"a\":1}", callbackFor(base + "/ok"));
        assertEquals("onHttpError 403", callbackFor(base + "/denied"));
        // A 200 array is not an object, so it counts as a failure, and so does a 500 text body.
        assertEquals("onFailure", callbackFor(base + "/array"));
        assertEquals("onFailure", callbackFor(base + "/text"));
        // The .invalid domain never resolves, so execute throws and the handler is expected to
        // call onNetworkError.
        assertEquals("onNetworkError", callbackFor("http://poic-api.invalid/ok"));
    }

    @Test
    public void retryHandlerResendsADroppedRequestUntilMaxRetries() throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        // The first argument allows two retries.
        client.setHttpRequestRetryHandler(new RetryHandler(2, 10));
        dropsLeft.set(1);
        HttpResponse response = client.execute(new HttpGet(base + "/flaky"));
        assertEquals("ok", EntityUtils.toString(response.getEntity()));
        // One drop and then a success: the handler resends once, so the server sees 2 requests.
        assertEquals(2, flakyRequests.get());

        flakyRequests.set(0);
        dropsLeft.set(10);
        try {
            client.execute(new HttpGet(base + "/flaky"));
            fail("expected the request to give up");
        } catch (NoHttpResponseException expected) {
            // With 10 drops, the first send plus two retries make 3 requests before the client
            // gives up with NoHttpResponseException.
            assertEquals(3, flakyRequests.get());
        }
    }

    @Test
    public void retryHandlerRefusesFatalErrorsAndALostRequest() {
        RetryHandler handler = new RetryHandler(3, 10);
        HttpContext context = new BasicHttpContext();
        // The request attribute is set so that the first two refusals rest on the exception type
        // alone.
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet(URI.create("http://127.0.0.1/")));
        assertFalse(handler.retryRequest(new InterruptedIOException("timeout"), 1, context));
        assertFalse(handler.retryRequest(new SSLException("handshake"), 1, context));
        // An empty context records no request, so even a dropped connection, which the flaky test
        // does retry, is refused here.
        assertFalse(handler.retryRequest(new NoHttpResponseException("dropped"), 1, new BasicHttpContext()));
    }

    /**
     * Stubs out the lifecycle callbacks, always reports itself running, and keeps only the failure
     * status for the test to check.
     */
    private static class Download extends ResumableDownload {
        Integer failedStatus;

        @Override public void onStart() {}
        @Override public void onFinish() {}
        @Override public void onCancel() {}
        @Override public void onRedirect(URI redirectLocation) {}
        @Override public void onStatus(int status) {}
        @Override public void onHeaders(Header[] headers) {}
        @Override public boolean isRunning() {
            return true;
        }
        @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            failedStatus = statusCode;
        }
    }

    private Download download(File file, String path) throws IOException {
        Download download = new Download();
        download.file = file;
        HttpGet get = new HttpGet(base + path);
        // Called after file is set and before execute, so the Range header taken from the file's
        // length goes out with the request.
        download.applyRange(get);
        download.onResponse(new DefaultHttpClient().execute(get));
        return download;
    }

    @Test
    public void downloadResumesFromTheFileLength() throws IOException {
        File file = folder.newFile("part");
        Files.write(file.toPath(), "abcd".getBytes(StandardCharsets.UTF_8));
        download(file, "/rest");
        // 4 bytes on disk give "bytes=4-", a range from offset 4 to the end.
        assertEquals("bytes=4-", range);
        // The 206 body "efgh" is appended to the existing "abcd".
        assertEquals("abcdefgh", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A 404 reaches onFailure with its status, and the file keeps its earlier eight bytes.
        assertEquals(Integer.valueOf(404), download(file, "/missing").failedStatus);
        assertEquals("abcdefgh", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
