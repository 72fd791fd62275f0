/*
 * Turns the outcome of a JSON HTTP call into one of four subclass hooks: onSuccess, onFailure,
 * onHttpError or onNetworkError. Every entry point is final and first logs the tag, status code
 * and body under "API", then dispatches. Only a JSON object that arrives with status 200 reaches
 * onSuccess, and a JSON array always ends in onFailure. On a failure, an UnknownHostException
 * leads to onNetworkError, a body with "code" and "error" leads to onHttpError, and anything else
 * leads to onFailure.
 */
package io.selrera.poiclib;

import android.util.Log;

import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

abstract class ApiResponseHandler extends JsonResponseHandler {
    public ApiResponseHandler(String tag) {
        this.tag = tag;
    }

    @Override
    public final void handleJsonObject(int statusCode, JSONObject response) {
        Log.i("API", tag + ", Statuscode: " + statusCode + ", JSONObject: " + (response == null ? "" : response.toString()));
        // Any status other than exactly 200 counts as failure, including other 2xx codes such as
        // 201 or 204.
        if (statusCode == 200) {
            onSuccess(response);
        } else {
            onFailure();
        }
    }

    /**
     * By default a successful object is treated as a failure, so a subclass that wants the body
     * must override this.
     */
    protected void onSuccess(JSONObject response) {
        onFailure();
    }

    protected abstract void onFailure();

    @Override
    public final void handleJsonArray(int statusCode, JSONArray response) {
        Log.i("API", tag + ", Statuscode: " + statusCode + ", JSONArray: " + (response == null ? "" : response.toString()));
        // Arrays are never accepted as success, whatever the status code.
        onFailure();
    }

    @Override
    public final void handleFailureObject(int statusCode, Throwable t, JSONObject response) {
        Log.i("API", tag + ", Statuscode: " + statusCode + ", ResponseString: " + (response == null ? "" : response.toString()) + ", Throwable: " + t);

        // A response carrying "code" and "error" is reported by its status code
        try {
            // The error-body check applies only when there is no throwable, or an
            // HttpResponseException, and a body exists.
            if ((t == null || t instanceof HttpResponseException) && response != null) {
                // The returned values are discarded; only presence matters. A missing or
                // unconvertible key throws, the catch swallows it, and control falls through to
                // the throwable checks below.
                response.getInt("code");
                response.getString("error");
                onHttpError(statusCode);
                return;
            }
        } catch (Exception exp) {
            // Not such an error response
        }

        // An unknown host, such as a failed DNS lookup, is reported as a network error rather than
        // a generic failure.
        if (t instanceof UnknownHostException) {
            onNetworkError();
        } else {
            onFailure();
        }
    }

    protected abstract void onHttpError(int statusCode);

    protected abstract void onNetworkError();

    @Override
    public final void handleFailureArray(int statusCode, Throwable t, JSONArray response) {
        Log.i("API", tag + ", Statuscode: " + statusCode + ", ResponseString: " + (response == null ? "" : response.toString()) + ", Throwable: " + t);
        if (t instanceof UnknownHostException) {
            onNetworkError();
        } else {
            onFailure();
        }
    }

    @Override
    public final void handleFailureString(int statusCode, String response, Throwable t) {
        Log.i("API", tag + ", Statuscode: " + statusCode + ", ResponseString: " + response + ", Throwable: " + t);
        if (t instanceof UnknownHostException) {
            onNetworkError();
        } else {
            onFailure();
        }
    }

    /**
     * Used only as a prefix in the log lines.
     */
    private String tag;
}
