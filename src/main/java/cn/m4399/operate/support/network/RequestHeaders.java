/*
 * Builds a request's header map, starting from a default User-Agent formed from the platform's
 * http.agent property plus parts taken from the SDK options. Instances come from createDefault,
 * which allocates the map that the add methods then fill through ApiRequest helpers.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.OperateSdk2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestHeaders {
    public static final String USER_AGENT = "User-Agent";
    private HashMap<String, String> headers;

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        List<ContentType> ctypes = OperateSdk2.getOptions().interceptors;

        // Parts apply in list order, so with agent "A" and parts (0,"P"), (1,"S"), (0,"Q") the
        // result is "Q P A S".
        if (ctypes != null && ctypes.size() > 0) {
            for (ContentType ct : ctypes) {
                // Code 0 prepends the part, any other code appends it
                if (ct.code == 0) {
                    agent = new StringBuilder()
                            .append(ct.mimeType)
                            .append(" ")
                            .append(agent)
                            .toString();
                } else {
                    agent = new StringBuilder()
                            .append(agent)
                            .append(" ")
                            .append(ct.mimeType)
                            .toString();
                }
            }
        }
        return agent;
    }

    /**
     * createDefault is the only shown path that allocates the map, so addHeader and getHeaders
     * rely on instances made here.
     */
    static RequestHeaders createDefault() {
        RequestHeaders rh = new RequestHeaders();
        rh.headers = new HashMap<>();
        return rh.addHeader(USER_AGENT, getUserAgent());
    }

    public RequestHeaders addHeader(
            String name,
            String value) {
        ApiRequest.putEntry(headers, name, value);
        return this;
    }

    public RequestHeaders addHeaders(
            Map<String, String> attached) {
        ApiRequest.putMap(headers, attached);
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in this
     * object.
     */
    HashMap<String, String> getHeaders() {
        return headers;
    }
}
