/*
 * Sends an ApiRequest through the shared Volley queue in NetworkBootstrap and turns the outcome
 * into a Result for a ResponseCallback. enqueue logs the request and wraps it in JsonRequest,
 * which reads the method code, full URL, headers and body from the ApiRequest. A successful
 * response is decoded to a JSONObject and then given to NetworkResponse.parseResponse in
 * deliverResponse. Any VolleyError goes through buildErrorResult instead, which maps the error
 * class to a numbered failure Result with a message looked up by resource name.
 */
package cn.m4399.operate.support.network;

import com.android.volley.NetworkError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.ServerError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Result;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestExecutor {

  public <T extends ResponseParser> void enqueue(ApiRequest apiRequest, Class<T> typedResponse,
      ResponseCallback<T> callback) {

    apiRequest.logRequest();
    NetworkBootstrap.requestQueue.add(new JsonRequest<>(apiRequest, typedResponse, 
        callback));
  }

  /**
   * Logs the error's response body when one exists, decoded with the header charset or else UTF-8.
   * It then picks a code from 181 to 188 by error class, with 188 covering any other VolleyError.
   */
  static Result<?> buildErrorResult(VolleyError error) {
    error.printStackTrace();

    if (error.networkResponse != null) {
      try {
        String content = new String(error.networkResponse.data,
            HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));

        Logger.verbose("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s"
                + " \n\tHeaders:%s \n\tBody: %s", error.networkResponse.statusCode, content.length(),
            error.getNetworkTimeMs(), error.networkResponse.headers, content);
      } catch (Exception e) {
        // logging only; an undecodable body is skipped
      }
    } else {
      Logger.verbose("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
    }

    // Order matters: in Volley, NoConnectionError extends NetworkError and ClientError extends
    // ServerError, so each subclass is tested before its parent. Otherwise codes 184 and 182 would
    // never be returned.
    if (error instanceof AuthFailureError) {

      return new Result<>(181,
          false, ResourceHelper2.getString("m4399_network_error_auth_failure"));
    } else if (error instanceof ClientError) {

      return new Result<>(182,
          false, ResourceHelper2.getString("m4399_network_error_client"));
    } else if (error instanceof NoConnectionError) {

      return new Result<>(184,
          false, ResourceHelper2.getString("m4399_network_error_no_connection"));
    } else if (error instanceof NetworkError) {

      return new Result<>(183,
          false, ResourceHelper2.getString("m4399_network_error_network"));
    } else if (error instanceof ParseError) {

      return new Result<>(185,
          false, ResourceHelper2.getString("m4399_network_error_parse"));
    } else if (error instanceof ServerError) {
      return new Result<>(186,
          false, ResourceHelper2.getString("m4399_network_error_server"));
    } else if (error instanceof TimeoutError) {
      return new Result<>(187,
          false, ResourceHelper2.getString("m4399_network_error_timeout"));
    }

    return new Result<>(188,
        false, ResourceHelper2.getString("m4399_network_error_normal"));
  }

  private static class JsonRequest<T extends ResponseParser>
      extends Request<JSONObject> {

    final ApiRequest apiRequest;
    final Class<T> typedResponse;
    final ResponseCallback<T> listener;
    /**
     * Set in parseNetworkResponse and read in deliverResponse, which Volley calls afterwards, so
     * the parser receives the real HTTP status.
     */
    int statusCode;


    JsonRequest(final ApiRequest request, Class<T> typedResponse,
        final ResponseCallback<T> listener) {
      // getTimeout supplies the Volley method constant, and the URL is resolved here at
      // construction time. On error the callback runs first, and the HTTP status is reported to
      // the settings only when the server actually answered.
      super(request.getTimeout(), request.getFullUrl(),
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              listener.onResult(new Result<T>(buildErrorResult(error)));
              if (error.networkResponse != null) {
                NetworkBootstrap.getSettings()
                    .reportHttpError(request.url, error.networkResponse.statusCode);
              }
            }
          });
      this.apiRequest = request;
      this.typedResponse = typedResponse;
      this.listener = listener;

      // Each request gets its own copy of the retry policy held by NetworkBootstrap.
      setRetryPolicy(NetworkBootstrap.newRetryPolicy());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
      ParseError parseError;
      try {
        String body;

        // HEAD requests carry no response body
        if (apiRequest.getTimeout() == 4) {

          // Using {} makes a HEAD response parse as an empty JSONObject, so it still succeeds.
          body = "{}";
        } else {
          String encoding = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
          body = new String(response.data, encoding);
        }

        Logger.verbose("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
            response.statusCode, body.length(), response.headers, body);
        statusCode = response.statusCode;
        
        // A body that is not a JSON object, such as plain OK, throws JSONException and becomes a
        // ParseError. That error reaches the error listener as code 185, with statusCode left
        // unset.
        return Response.success(new JSONObject(body),
                HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
        parseError = new ParseError(e);
      } catch (JSONException je) {
        parseError = new ParseError(je);
      }
      return Response.error(parseError);
    }

    @Override
    protected synchronized void deliverResponse(JSONObject response) {
      if (listener != null) {
        Result result = NetworkResponse.parseResponse(statusCode, response, typedResponse);
        listener.onResult(result);
      }
    }

    @Override
    public Map<String, String> getHeaders() {
      // Returns a copy, so any header changes Volley makes do not alter the ApiRequest's header
      // map.
      return new HashMap<>(apiRequest.getHeaders());
    }

    @Override
    protected Map<String, String> getParams() {
      // Volley's default getBody URL-encodes this map as form fields; a null or empty map gives no
      // body.
      return apiRequest.getBody();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
      // A text body set with setBody replaces the form fields.
      if (apiRequest.rawBody != null) {
        // The raw text is sent as UTF-8 bytes, whatever form fields were also added.
        return apiRequest.rawBody.getBytes(Charset.forName("UTF-8"));
      }
      return super.getBody();
    }
  }
}
