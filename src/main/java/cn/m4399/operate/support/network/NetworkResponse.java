/*
 * Holds one HTTP response (status, headers, body bytes and whether the body is JSON) and turns it
 * into text, a JSONObject or a typed Result. RequestDispatcher builds instances through the
 * package-private chained setters, and callers then read getText or getJson, or call parseAs to
 * run a ResponseParser over the JSON. Body text is decoded with the charset named in the
 * Content-Type header, UTF-8 otherwise. Error text for a status code comes from the ERROR_MESSAGES
 * table of string resource ids.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponse {
    /**
     * Maps codes 181 to 187 to string resource ids; getErrorMessage falls back to the generic
     * network error for any other non-zero status.
     */
    public static final Params<Integer, Integer> ERROR_MESSAGES = new Params<Integer, Integer>()
            .with(181, ResourceIds
                    .getId("m4399_network_error_auth_failure"))
            .with(182, ResourceIds
                    .getId("m4399_network_error_client"))
            .with(184, ResourceIds
                    .getId("m4399_network_error_no_connection"))
            .with(183, ResourceIds
                    .getId("m4399_network_error_network"))
            .with(185, ResourceIds
                    .getId("m4399_network_error_parse"))
            .with(186, ResourceIds
                    .getId("m4399_network_error_server"))
            .with(187, ResourceIds
                    .getId("m4399_network_error_timeout"));

    private int statusCode;
    private Map<String, String> headers;
    private long contentLength = 0L;
    /**
     * Starts empty, so getContentLength and logResponse read length 0 before setBody is called.
     */
    private byte[] body = new byte[0];
    private boolean jsonBody = false;
    // Api code, separate from the HTTP status code
    private int code;

    /**
     * A missing parser instance or JSON yields code 188 with the parse error. When the parser's
     * isSuccess accepts, it parses the "result" object if present, else the whole JSON, and the
     * Result carries the JSON "code" (0 when absent) and "message" (default "success"). Otherwise
     * the code stays 188 unless the JSON has a non-null "code"; e.g. a rejected
     * {"code":401,"message":"x"} gives Result(401, false, "x").
     */
    static <T extends ResponseParser> Result<T> parseResponse(int responseCode,
                                                              JSONObject jsonResponse,
                                                              Class<T> parser) {
        T instance = Instantiator.newInstance(parser);
        if (null == instance || null == jsonResponse) {
            return new Result<T>(188, false, ResourceIds.getId("m4399_network_error_parse"));
        }
        if (instance.isSuccess(responseCode, jsonResponse)) {
            JSONObject result = jsonResponse.optJSONObject("result");
            instance.parse(result == null ? jsonResponse : result);
            String msg = jsonResponse.optString("message", "success");
            return new Result<T>(jsonResponse.optInt("code"), true, msg, instance);
        }
        int errorCode = 188;
        String errMsg = jsonResponse.optString("message", ResourceIds
                .getString(ResourceIds.getId("m4399_network_error_normal")));
        if (!jsonResponse.isNull("code")) {
            // The api given code.
            errorCode = jsonResponse.optInt("code");
        }
        return new Result<T>(errorCode, false, errMsg);
    }

    private String getContentType() {
        String type = "";
        if (null != headers) {
            String ret = headers.get("Content-Type");
            if (!TextUtils.isEmpty(ret)) {
                type = ret;
            }
        }
        return type;
    }

    /**
     * Parse response to given type by being filtered.
     *
     * @param <T>    The real type of response
     * @param parser The object who parse the response data.
     * @return The parse result.
     */
    public <T extends ResponseParser> Result<T> parseAs(Class<T> parser) {
        // Passes the api code set through setCode, not the HTTP status, to the parser's success
        // check.
        return NetworkResponse.parseResponse(code, getJson(), parser);
    }

    NetworkResponse setStatusCode(int code) {
        this.statusCode = code;
        return this;
    }

    NetworkResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    NetworkResponse setJsonBody(boolean isJson) {
        this.jsonBody = isJson;
        return this;
    }

    NetworkResponse setBody(byte[] body, long length) {
        this.body = body;
        this.contentLength = length;
        return this;
    }

    /**
     * E.g. "application/x-javascript; charset=GBK": parameters after the first ";" are trimmed and
     * split on "=", and the value of an exactly lower-case "charset" key is returned, here GBK;
     * anything else gives UTF-8.
     */
    String getCharset() {
        final String encoding = "UTF-8";
        String type = getContentType();
        if (type == null || TextUtils.isEmpty(type)) {
            return encoding;
        }
        // Find charset, e.g. Content-Type:application/x-javascript; charset=GBK
        String[] params = type.split(";", 0);
        for (int i = 1; i < params.length; i++) {
            String[] pair = params[i].trim().split("=", 0);
            if (pair.length == 2) {
                if (pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        return encoding;
    }

    boolean hasJsonBody() {
        return jsonBody;
    }

    /**
     * Get json instance of response data.
     *
     * @return The json instance.
     */
    public JSONObject getJson() {
        if (hasJsonBody()) {
            try {
                // Returns null rather than throwing when the body is not flagged as JSON or does
                // not parse.
                return new JSONObject(getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Omits the body; logResponse is where the body text is logged.
     */
    @NonNull
    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }

    public int getCode() {
        return code;
    }

    public final long getContentLength() {
        // A length of -1 means unknown, in which case the byte count of the body is used.
        return contentLength == -1 ? body.length : contentLength;
    }

    /**
     * Decodes with getCharset; returns null if the body is null or the charset name is not
     * supported.
     */
    public String getText() {
        String data = null;
        try {
            if (null != body) {
                data = new String(body, getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    NetworkResponse setCode(int code) {
        this.code = code;
        return this;
    }

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Status 0 counts as success; e.g. status 184 gives the no-connection text, and 500 gives the
     * generic network error text.
     */
    public String getErrorMessage() {
        if (statusCode == 0) {
            return "success";
        } else {
            int strId = ERROR_MESSAGES
                    .getOrElse(statusCode, ResourceIds
                            .getId("m4399_network_error_normal"));
            return OperateSdk2.getAppContext().getString(strId);
        }
    }

    public void logResponse() {
        // Bodies of image content types are not decoded into the log.
        if (getContentType().contains("image")) {
            Logger.verbose("\nResponse: %s, \n" +
                            "\tContent-length: %s(%s) \n" +
                            "\tHeaders:%s", statusCode,
                    contentLength, body.length, headers);
        } else {
            Logger.verbose("\nResponse: %s, \n" +
                            "\tContent-length: %s(%s) \n" +
                            "\tHeaders:%s \n" +
                            "\tBody: %s", statusCode,
                    contentLength, body.length, headers, getText());
        }
    }
}
