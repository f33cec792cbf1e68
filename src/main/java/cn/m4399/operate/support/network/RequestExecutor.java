package cn.m4399.operate.support.network;

import Oo0.u3007Ooo.O8u3007oO8u300788.Oo;
import Oo0.u3007Ooo.O8u3007oO8u300788.Ou3007.Ou300780Oo0O;
import Oo0.u3007Ooo.O8u3007oO8u300788.Ou30078O08OOo;
import Oo0.u3007Ooo.O8u3007oO8u300788.Ou3007o8ooOou3007;
import Oo0.u3007Ooo.O8u3007oO8u300788.Ou3007u3007u3007o;
import Oo0.u3007Ooo.O8u3007oO8u300788.o0o8u3007;
import Oo0.u3007Ooo.O8u3007oO8u300788.ou30070u30078ou3007;
import Oo0.u3007Ooo.O8u3007oO8u300788.u3007O8O00oou3007;
import Oo0.u3007Ooo.O8u3007oO8u300788.u3007Ou3007;
import Oo0.u3007Ooo.O8u3007oO8u300788.u3007o08o;
import Oo0.u3007Ooo.O8u3007oO8u300788.u3007o0u3007o0_2;
import Oo0.u3007Ooo.O8u3007oO8u300788.u3007ou30070Ou30070O_2;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Result;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues typed JSON requests and turns transport errors into failed Results with codes 181 to 188.
 */
public class RequestExecutor {

  public <T extends ResponseParser> void enqueue(ApiRequest apiRequest, Class<T> typedResponse,
      ResultCallback3<T> callback) {

    // Both this log and the JsonRequest constructor call getFullUrl, so with signing on it runs
    // twice for one request.
    apiRequest.logRequest();
    NetworkBootstrap.requestQueue.O8〇oO8〇88(new JsonRequest<>(apiRequest, typedResponse, 
        callback));
  }

  /**
   * Logs the raw response when one exists, then maps the error class to a code. Checks run in
   * order, so if one class extends another the earlier branch wins; anything unmatched gets 188.
   */
  static Result<?> buildErrorResult(u3007o08o error) {
    error.printStackTrace();

    if (error.〇o0〇o0 != null) {
      try {
        String content = new String(error.〇o0〇o0.〇Ooo,
            Ou300780Oo0O.O8〇oO8〇88(error.〇o0〇o0.〇O8, "UTF-8"));

        Logger.verbose("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s"
                + " \n\tHeaders:%s \n\tBody: %s", error.〇o0〇o0.O8〇oO8〇88, content.length(),
            error.O8〇oO8〇88(), error.〇o0〇o0.〇O8, content);
      } catch (Exception e) {
        // logging only; an undecodable body is skipped
      }
    } else {
      Logger.verbose("VolleyError: NetworkTime %s ms", error.O8〇oO8〇88());
    }

    if (error instanceof u3007o0u3007o0_2) {

      return new Result<>(181,
          false, ResourceHelper2.getString("m4399_network_error_auth_failure"));
    } else if (error instanceof u3007ou30070Ou30070O_2) {

      return new Result<>(182,
          false, ResourceHelper2.getString("m4399_network_error_client"));
    } else if (error instanceof Ou3007o8ooOou3007) {

      return new Result<>(184,
          false, ResourceHelper2.getString("m4399_network_error_no_connection"));
    } else if (error instanceof Oo) {

      return new Result<>(183,
          false, ResourceHelper2.getString("m4399_network_error_network"));
    } else if (error instanceof Ou3007u3007u3007o) {

      return new Result<>(185,
          false, ResourceHelper2.getString("m4399_network_error_parse"));
    } else if (error instanceof Ou30078O08OOo) {
      return new Result<>(186,
          false, ResourceHelper2.getString("m4399_network_error_server"));
    } else if (error instanceof u3007Ou3007) {
      return new Result<>(187,
          false, ResourceHelper2.getString("m4399_network_error_timeout"));
    }

    return new Result<>(188,
        false, ResourceHelper2.getString("m4399_network_error_normal"));
  }

  private static class JsonRequest<T extends ResponseParser>
      extends u3007O8O00oou3007<JSONObject> {

    final ApiRequest apiRequest;
    final Class<T> typedResponse;
    final ResultCallback3<T> listener;
    int statusCode;


    JsonRequest(final ApiRequest request, Class<T> typedResponse,
        final ResultCallback3<T> listener) {
      super(request.getTimeout(), request.getFullUrl(),
          new ou30070u30078ou3007.O8u3007oO8u300788() {
            @Override
            public void O8〇oO8〇88(u3007o08o error) {
              // The listener hears the error first. onHttpError runs only when a response came
              // back, and gets the url as already rewritten by getFullUrl when signing is on.
              listener.onResult(new Result<T>(buildErrorResult(error)));
              if (error.〇o0〇o0 != null) {
                NetworkBootstrap.getSettings()
                    .reportHttpError(request.url, error.〇o0〇o0.O8〇oO8〇88);
              }
            }
          });
      this.apiRequest = request;
      this.typedResponse = typedResponse;
      this.listener = listener;

      // All requests share the one retry policy held by NetworkBootstrap.
      O8〇oO8〇88(NetworkBootstrap.retryPolicy);
    }

    @Override
    protected ou30070u30078ou3007<JSONObject> O8〇oO8〇88(o0o8u3007 response) {
      Ou3007u3007u3007o parseError;
      try {
        String body;

        // HEAD requests carry no response body
        if (apiRequest.getTimeout() == 4) {

          // An empty object lets the JSON parse below succeed.
          body = "{}";
        } else {
          String encoding = Ou300780Oo0O.O8〇oO8〇88(response.〇O8, "UTF-8");
          body = new String(response.〇Ooo, encoding);
        }

        Logger.verbose("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
            response.O8〇oO8〇88, body.length(), response.〇O8, body);
        // Kept for the delivery step, which needs it to build the Result.
        statusCode = response.O8〇oO8〇88;
        
        return ou30070u30078ou3007.O8〇oO8〇88(new JSONObject(body),
                Ou300780Oo0O.O8〇oO8〇88(response));
      } catch (UnsupportedEncodingException e) {
        // Encoding and JSON failures both become the error class that buildErrorResult maps to
        // code 185.
        parseError = new Ou3007u3007u3007o(e);
      } catch (JSONException je) {
        parseError = new Ou3007u3007u3007o(je);
      }
      return ou30070u30078ou3007.O8〇oO8〇88(parseError);
    }

    @Override
    protected synchronized void O8〇oO8〇88(JSONObject response) {
      if (listener != null) {
        Result result = NetworkResponse.parseResponse(statusCode, response, typedResponse);
        listener.onResult(result);
      }
    }

    @Override
    public Map<String, String> 〇O() {
      // A copy, so changes made here never reach the request's own headers.
      return new HashMap<>(apiRequest.getHeaders());
    }

    @Override
    protected Map<String, String> 〇〇() {
      // The live body map. It stays null until addBodyParam stores a value or addBodyParams is
      // called.
      return apiRequest.getBody();
    }
  }
}
