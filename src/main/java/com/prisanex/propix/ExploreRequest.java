package com.prisanex.propix;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Keeps the raw body and all response headers, so the caller can read the "pages" header as well
 * as the JSON.
 */
public class ExploreRequest extends com.android.volley.Request<ExploreRequest.ExploreResponse> {

    private com.android.volley.Response.Listener<ExploreResponse> responseListener;

    public ExploreRequest(int method, String url,
                          com.android.volley.Response.Listener<ExploreResponse> responseListener,
                          com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.responseListener = responseListener;
    }

    public static class ExploreResponse {
        Map<String, String> headers;
        String body;
    }

    @Override
    protected com.android.volley.Response<ExploreResponse> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        String responseBody;
        try {
            // Decodes with the charset named in the headers. An unsupported charset falls back to
            // the platform default.
            responseBody = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            responseBody = new String(response.data);
        }

        ExploreResponse exploreResponse = new ExploreResponse();
        exploreResponse.headers = response.headers;
        exploreResponse.body = responseBody;

        return com.android.volley.Response.success(exploreResponse, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ExploreResponse response) {
        responseListener.onResponse(response);
    }
}
