/*
 * Defines a Volley request that hands back the reply's headers together with its body as text, so
 * callers can read a header such as a page count next to the body.
 */
package com.prisanex.propix;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ExploreRequest extends Request<ExploreRequest.ExploreResponse> {

    private Response.Listener<ExploreResponse> responseListener;

    public ExploreRequest(int method, String url,
                          Response.Listener<ExploreResponse> responseListener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.responseListener = responseListener;
    }

    /**
     * Reply holder whose package-visible fields are filled only by parseNetworkResponse.
     */
    public static class ExploreResponse {
        Map<String, String> headers;
        String body;
    }

    @Override
    protected Response<ExploreResponse> parseNetworkResponse(NetworkResponse response) {
        String responseBody;
        try {
            // The charset comes from the Content-Type header. If that charset isn't supported, the
            // platform default is used instead.
            responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            responseBody = new String(response.data);
        }

        ExploreResponse exploreResponse = new ExploreResponse();
        exploreResponse.headers = response.headers;
        exploreResponse.body = responseBody;

        // The cache entry follows the reply's own cache headers.
        return Response.success(exploreResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ExploreResponse response) {
        // Volley calls this on the main thread for a queue made by Volley.newRequestQueue.
        responseListener.onResponse(response);
    }
}
