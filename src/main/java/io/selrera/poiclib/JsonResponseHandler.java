/*
 * Turns an Apache HttpResponse into exactly one call on the five abstract handlers. onResponse is
 * the entry point: it reads the whole body and sends a status of 300 or more to onFailure.
 * Otherwise it parses the body as UTF-8 text with JSONTokener and dispatches on the type of the
 * parsed value. onFailure serves both HTTP errors and requests that threw. It tries to parse
 * whatever body there is, picks the object, array or string failure handler, and always passes the
 * original error along.
 */
package io.selrera.poiclib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a response body as JSON and hands it to the handler for an object, an array or anything
 * else, on success or failure.
 */
abstract class JsonResponseHandler {
    public abstract void handleJsonObject(int statusCode, JSONObject response);

    public abstract void handleJsonArray(int statusCode, JSONArray response);

    public abstract void handleFailureObject(int statusCode, Throwable t, JSONObject response);

    public abstract void handleFailureArray(int statusCode, Throwable t, JSONArray response);

    /**
     * Unlike the other two failure handlers, this one takes the text before the throwable.
     */
    public abstract void handleFailureString(int statusCode, String response, Throwable t);

    /**
     * A status under 300 with an object or array body is a success; any other body fails as a
     * string. A status of 300 or more goes to onFailure.
     */
    void onResponse(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // The body is read before the status check, so a failure still gets its bytes, and the
        // entity is consumed on every path.
        byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
        if (status.getStatusCode() >= 300) {
            onFailure(status.getStatusCode(), response.getAllHeaders(), body, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            return;
        }
        // Decoded as UTF-8 whatever charset the response declares.
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        Object json;
        try {
            // nextValue reads only the first JSON value and does not check what follows it, so a
            // body like {}x still parses as an object.
            json = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            handleFailureString(status.getStatusCode(), text, e);
            return;
        }
        if (json instanceof JSONObject) {
            handleJsonObject(status.getStatusCode(), (JSONObject) json);
        } else if (json instanceof JSONArray) {
            handleJsonArray(status.getStatusCode(), (JSONArray) json);
        } else {
            // Any other value fails as a string with a JSONException naming its class; for
            // example, the body 42 parses to java.lang.Integer.
            handleFailureString(status.getStatusCode(), text, new JSONException("Unexpected response type " + json.getClass().getName()));
        }
    }

    /**
     * Also the call for a request that threw, with status 0 and no body.
     */
    void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // text stays null when there is no body, so handleFailureString can be handed null text.
        String text = null;
        Object json = null;
        if (responseBody != null) {
            text = new String(responseBody, StandardCharsets.UTF_8);
            try {
                // A parse error leaves json null, so the raw text still reaches the string handler
                // along with the original error, not the parse error.
                json = new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                // Not JSON: handled as a string below
            }
        }
        if (json instanceof JSONObject) {
            handleFailureObject(statusCode, error, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            handleFailureArray(statusCode, error, (JSONArray) json);
        } else {
            // Plain text, a JSON value that is neither object nor array, and a missing body all
            // land here.
            handleFailureString(statusCode, text, error);
        }
    }
}
