/*
 * Collects one HTTP request through chained setters and hands it to HttpFetcher for a blocking
 * call, or to RequestDispatcher or RequestExecutor for a queued one. Query params and form body
 * fields go into maps created on first use, and a raw text body can replace the form fields.
 * getFullUrl builds the final URL: while needSign is true, it first passes url through the network
 * settings' resolveUrl.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApiRequest {

  public static final int CONNECT_TIMEOUT = 45 * 1000;
  public static final int READ_TIMEOUT = 45 * 1000;

  final HttpMethod method;
  final RequestHeaders headers;
  String url;
  Map<String, String> params;
  Map<String, String> body;
  // Text sent as the whole POST body in place of the form fields, e.g. an encrypted payload.
  String rawBody;

  /**
   * True by default, so getFullUrl resolves the URL through the network settings unless
   * setNeedSign(false) is called.
   */
  boolean needSign = true;

  protected ApiRequest(HttpMethod method) {
    this.method = method;
    this.headers = RequestHeaders.createDefault();
  }

  // Renders the body as a JSON-like string for logging
  private static String bodyJson(ApiRequest r) {
    Map<String, String> body = r.body;

    if (body == null) {
      return "{}";
    }
    Iterator<Map.Entry<String, String>> it = body.entrySet().iterator();
    if (!it.hasNext()) {
      return "{}";
    }

    StringBuilder sb = new StringBuilder();
    // The separator starts as '{' and becomes ' ' after the first entry. Commas go between
    // entries, and the loop ends through the return on the last one. Entries a=x then b=12 render
    // as {"a":"x", "b":12}.
    for (char c = '{';; c = ' ') {
      Map.Entry<String, String> e = it.next();
      String v = e.getValue();
      // Null or empty values print as "". Digits-only values stay unquoted like JSON numbers,
      // while anything else, even -1 or 1.5, is quoted.
      if (TextUtils.isEmpty(v)) {
        v = "\"\"";
      } else if (!TextUtils.isDigitsOnly(v)) {
        v = '"' + v + '"';
      }

      sb.append(c)
          .append('"')
          .append(e.getKey())
          .append('"')
          .append(':')
          .append(v);
      if (it.hasNext()) {
        sb.append(',');
      } else {
        return sb.append('}')
            .toString();
      }
    }
  }

  /**
   * Creates the map on first use and returns it, so callers must assign the result back. Empty
   * keys are dropped, and a null value is stored as the empty string.
   */
  static Map<String, String> putEntry(Map<String, String> l, String k, String v) {
    if (l == null) {
      l = new HashMap<>();
    }
    if (!TextUtils.isEmpty(k)) {
      l.put(k, TextUtils.isEmpty(v) ? "" : v);
    }

    return l;
  }

  static Map<String, String> putMap(Map<String, String> l, Map<String, String> p) {
    if (l == null) {
      l = new HashMap<>();
    }
    if (p != null) {
      l.putAll(p);
    }

    return l;
  }

  public static ApiRequest head() {
    return new ApiRequest(HttpMethod.HEAD);
  }

  public static ApiRequest post() {
    return new ApiRequest(HttpMethod.POST);
  }

  public static ApiRequest get() {
    return new ApiRequest(HttpMethod.GET);
  }

  public <T extends ResponseParser> Result<T> execute(Class<T> typedResponse) {
    return new HttpFetcher().execute(this).parseAs(typedResponse);
  }

  public ApiRequest addHeaders(RequestHeaders h) {
    headers.addHeaders(h.getHeaders());
    return this;
  }

  public ApiRequest setUrl(String url) {
    this.url = url;
    return this;
  }

  /**
   * Unlike addParam, a null value is skipped here instead of becoming an empty string.
   */
  public ApiRequest addBodyParam(String name, String value) {
    if (!TextUtils.isEmpty(name) && value != null) {
      body = putEntry(body, name, value);
    }
    return this;
  }

  public ApiRequest addBodyParams(Map<String, String> params) {
    body = putMap(body, params);
    return this;
  }

  public ApiRequest setBody(String text) {
    this.rawBody = text;
    return this;
  }

  public ApiRequest setNeedSign(boolean needSign) {
    this.needSign = needSign;
    return this;
  }

  protected String getUrl() {
    return url;
  }

  public void executeAsync(ResponseCallback<NetworkResponse> callback) {
    RequestDispatcher requestDispatcher = new RequestDispatcher();
    requestDispatcher.enqueue(this, callback);
  }

  public <T extends ResponseParser> void executeAsyncTyped(Class<T> c,
      ResponseCallback<T> callback) {
    RequestExecutor requestExecutor = new RequestExecutor();
    requestExecutor.enqueue(this, c, callback);
  }

  public Map<String, String> getHeaders() {
    return headers.getHeaders();
  }

  /**
   * Returns the HTTP method's code rather than a duration. RequestExecutor hands it to Volley as
   * the request method and compares it with 4 to detect HEAD.
   */
  public int getTimeout() {
    return this.method.getCode();
  }

  public ApiRequest addParam(String name, String value) {
    params = putEntry(params, name, value);
    return this;
  }

  public ApiRequest addParams(Map<String, String> params) {
    this.params = putMap(this.params, params);
    return this;
  }

  String getContentType() {
    return "application/x-www-form-urlencoded; charset=UTF-8";
  }

  public ApiRequest addHeader(String key, String value) {

    headers.addHeader(key, value);
    return this;
  }

  public ApiRequest addHeaderMap(Map<String, String> headerMap) {
    headers.addHeaders(headerMap);
    return this;
  }

  public Map<String, String> getBody() {
    return body;
  }

  public void executeSilently() {
    executeAsync(new ResponseCallback<NetworkResponse>() {
      @Override
      public void onResult(Result<NetworkResponse> responseResult) {
        // nothing to do here
      }
    });
  }

  public NetworkResponse executeSync() {
    return new HttpFetcher().execute(this);
  }

  /**
   * Only POST logs a body, and that body is the form map rendered by bodyJson, never rawBody.
   */
  public void logRequest() {
    HashMap<String, String> headers = this.headers.getHeaders();
    if (method.equals(HttpMethod.POST)) {

      Logger.verbose("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.value, getFullUrl(), headers,
          bodyJson(this));
    } else {

      Logger.verbose("\n%s %s\n \tHeaders:%s", method.value, getFullUrl(), headers);
    }
  }

  /**
   * When needSign is true, the resolved URL overwrites the url field, so later reads of url see
   * it. HttpMethod.buildUrl then appends params.
   */
  public String getFullUrl() {
    if (needSign) {
      url = NetworkBootstrap.getSettings()
          .resolveUrl(url);
    }
    return HttpMethod.buildUrl(url, params);
  }
}
