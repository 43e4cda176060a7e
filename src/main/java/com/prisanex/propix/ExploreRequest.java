package com.prisanex.propix;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Keeps the raw body and all response headers, so the caller can read the "pages" header as well
 * as the JSON.
 */
public class ExploreRequest extends b.a.a.m<ExploreRequest.ExploreResponse> {

    private b.a.a.o.b_2<ExploreResponse> responseListener;

    public ExploreRequest(int method, String url,
                          b.a.a.o.b_2<ExploreResponse> responseListener,
                          b.a.a.o.a_2 errorListener) {
        super(method, url, errorListener);

        this.responseListener = responseListener;
    }

    public static class ExploreResponse {
        Map<String, String> headers;
        String body;
    }

    @Override
    protected b.a.a.o<ExploreResponse> R(b.a.a.k response) {
        String responseBody;
        try {
            // Decodes with the charset named in the headers. An unsupported charset falls back to
            // the platform default.
            responseBody = new String(response.a, b.a.a.v.g_2.d(response.b));
        } catch (UnsupportedEncodingException e) {
            responseBody = new String(response.a);
        }

        ExploreResponse ExploreResponse = new ExploreResponse();
        ExploreResponse.headers = response.b;
        ExploreResponse.body = responseBody;

        return b.a.a.o.c(ExploreResponse, b.a.a.v.g_2.c(response));
    }

    @Override
    protected void j(ExploreResponse response) {
        responseListener.onResponse(response);
    }
}
