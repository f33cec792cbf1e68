package cn.m4399.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int statusCode;
    private String body;
    private Map<String, List<String>> headers;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Gets http stat code of the response.
     *
     * @return Status code when communicating with server.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gets body of the response.
     *
     * @return Body of response
     * @apiNote The return value is not null.
     */
    public String getBody() {
        // A null body is returned as an empty string, never null.
        return this.body == null ? "" : this.body;
    }

    /**
     * Gets headers of the response.
     *
     * @return Header fields of the response
     * @apiNote The return value is not null.
     */
    public Map<String, List<String>> getHeaders() {
        // Null headers yield a new empty map on each call, so writes to it are not kept.
        return this.headers == null ? new HashMap<String, List<String>>() : headers;
    }

    public boolean isRedirect() {
        // Only 301 and 302 count; other 3xx codes such as 303 or 307 return false.
        return statusCode == 302 || statusCode == 301;
    }
}
