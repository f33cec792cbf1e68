/*
 * Sends error reports to a stats endpoint as a Volley POST request with a JSON body. reportErrors
 * gathers the messages, nests them under the current request id and queues the request through
 * NetworkBootstrap. Volley then calls getHeaders and getBody to send it, parseNetworkResponse to
 * decode the reply, and deliverResponse to log both the payload and the reply. Failures are only
 * printed.
 */
package cn.m4399.operate;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.support.network.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportRequest extends Request<String> {
    private static final String REPORT_URL = "https://stat.example/trace/com.example.quicklogin/v1.0/android/";
    private static final String CHARSET_UTF8 = "utf-8";
    JSONObject payload;

    public ErrorReportRequest(JSONObject payload) {
        // The fixed URL goes through the network settings' resolver before use, and the error
        // listener only prints the stack trace.
        super(Method.POST, NetworkBootstrap.getSettings().resolveUrl(REPORT_URL), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        this.payload = payload;
    }

    public static void reportErrors(JSONObject... messages) {
        try {
            JSONArray errors = new JSONArray();
            for (int i = 0; i < messages.length; i++) {
                // Messages keep their argument order as array indexes; with no arguments the array
                // is empty and a report is still sent.
                errors.put(i, messages[i]);
            }
            // Builds Msgs, then request id, then onekey_report_error, then the array; a
            // JSONException stops the report before anything is queued.
            JSONObject r = new JSONObject().put("Msgs", new JSONObject().put(UnionLoginManager.getInstance()
                    .getRequestId(), new JSONObject().put("onekey_report_error", errors)));
            NetworkBootstrap.addRequest(new ErrorReportRequest(r));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers and falls back to the
            // platform default charset if that one is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", RequestHeaders.getUserAgent());
        return headers;
    }

    @Override
    public byte[] getBody() {
        try {
            // The JSON text is sent as UTF-8, and a null payload sends no body.
            return payload == null ? null : payload.toString().getBytes(CHARSET_UTF8);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    payload, CHARSET_UTF8);
            return null;
        }
    }

    @Override
    protected void deliverResponse(String response) {
        Logger.verbose("****** [report exception] %s", String.valueOf(payload));
        Logger.verbose("****** [report exception] %s", response);
    }
}
