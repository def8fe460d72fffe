/*
 * Fetches a URL with a Volley GET and hands the response body over as raw bytes. Volley calls
 * parseNetworkResponse with the network result, then deliverResponse passes that same byte array
 * to the listener given to the constructor.
 */
package com.quatatra.dafyomi.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET request that delivers the raw bytes of the response body, e.g. a PDF file.
 */
public class InputStreamVolleyReq extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;

    public InputStreamVolleyReq(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes pass through unchanged. parseCacheHeaders builds a cache entry from the
        // response headers, so Volley's cache can answer a repeat request.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
