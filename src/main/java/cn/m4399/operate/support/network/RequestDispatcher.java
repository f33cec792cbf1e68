/*
 * Sends an ApiRequest through the shared Volley queue and reports the outcome to a
 * ResponseCallback as a Result wrapping a NetworkResponse. A private Volley Request subclass
 * copies the request's URL, headers and body parameters and converts the raw Volley response.
 * Success is decided from the HTTP status: only a 200 reply is marked as a JSON body and delivered
 * as SUCCESS.
 */
package cn.m4399.operate.support.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.HashMap;
import java.util.Map;

public class RequestDispatcher {
    public void enqueue(ApiRequest request, ResponseCallback<NetworkResponse> callback) {
        request.logRequest();
        NetworkBootstrap.requestQueue.add(new ResponseRequest(request, callback));
    }

    private static class ResponseRequest extends Request<NetworkResponse> {
        final ApiRequest request;
        final ResponseCallback<NetworkResponse> callback;

        ResponseRequest(final ApiRequest request, final ResponseCallback<NetworkResponse> callback) {
            super(request.getTimeout(), request.getFullUrl(),
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A Volley failure becomes an error Result first; if the failure
                            // carried a response, its HTTP status is then reported to the network
                            // settings.
                            callback.onResult(new Result<NetworkResponse>(
                                    RequestExecutor.buildErrorResult(error)));
                            if (null != error.networkResponse) {
                                NetworkBootstrap.getSettings()
                                        .reportHttpError(request.url,
                                                error.networkResponse.statusCode);
                            }
                        }
                    });
            this.request = request;
            this.callback = callback;
            // Retry behaviour comes from NetworkBootstrap rather than Volley's default.
            setRetryPolicy(NetworkBootstrap.newRetryPolicy());
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(
                com.android.volley.NetworkResponse response) {
            // Only status 200 marks the body as JSON, which later decides SUCCESS versus FAILED
            // and lets getJson parse it.
            NetworkResponse ret = new NetworkResponse()
                    .setStatusCode(response.statusCode)
                    .setJsonBody(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            ret.logResponse();

            return Response
                    .success(ret, HttpHeaderParser.parseCacheHeaders(response));
        }

        /**
         * Any non-200 status that Volley still delivers as a response ends up as FAILED with the
         * raw response attached.
         */
        @Override
        protected synchronized void deliverResponse(NetworkResponse response) {
            Result<NetworkResponse> result;
            if (response.hasJsonBody()) {
                result = new Result<NetworkResponse>(
                        Result.SUCCESS, response);
            } else {
                result = new Result<NetworkResponse>(
                        Result.FAILED, response);
            }
            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a new map each call, so entries Volley adds or changes do not reach the
            // ApiRequest's own header map.
            Map<String, String> copy = new HashMap<>();
            copy.putAll(request.getHeaders());
            return copy;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley form-encodes this map as the request body for methods that carry one.
            return request.getBody();
        }
    }
}
