/*
 * Maps the three request methods to their codes and opens an HttpURLConnection for an ApiRequest.
 * openConnection sets the timeouts, method, caching and headers, and for POST writes the body;
 * buildUrl and encode turn a parameter map into a UTF-8 form query for a url.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import cn.m4399.operate.UrlBuilder;

/**
 * Request methods under Volley's method codes; opens the connection of a request for HttpFetcher.
 */
public enum HttpMethod {
    GET(0, "GET"), POST(1, "POST"), HEAD(4, "HEAD");

    private final int code;
    final String value;

    HttpMethod(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    /**
     * Opens the request's full (signed, resolved) url with its headers; a POST also writes its
     * form body.
     */
    public HttpURLConnection openConnection(ApiRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        connection.setConnectTimeout(ApiRequest.CONNECT_TIMEOUT);
        connection.setReadTimeout(ApiRequest.READ_TIMEOUT);
        connection.setRequestMethod(value);
        connection.setUseCaches(false);
        // Headers go first; a POST then sets Content-Type, which replaces any header of that name
        // given here.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            // Every property must be set before getOutputStream, since it opens the connection and
            // later settings would fail.
            OutputStream out = connection.getOutputStream();
            // A text body set with setBody replaces the form fields.
            String body = request.rawBody != null ? request.rawBody : encode(request.getBody());
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    static String buildUrl(String url, Map<String, String> params) {
        // A null or empty map leaves the url as it is.
        return params == null || params.isEmpty() ? url : UrlBuilder.appendQuery(url, encode(params));
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Keys and values are form-encoded in the map's iteration order: {a: "x y", b:
                    // "1"} gives a=x+y&b=1.
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            } catch (IOException e) {
                // UTF-8 is always supported, so this wrap only satisfies the checked exception.
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }
}
