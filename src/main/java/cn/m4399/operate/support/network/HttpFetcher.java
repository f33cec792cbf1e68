package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpFetcher {
    private static final int BUFFER_SIZE = 0x4000;
    private static final int STATUS_INFO_MIN = 100;

    // Maps an HTTP status code to a result code, 0 meaning no error
    private static int toErrorCode(int code) {
        // -1 is what getResponseCode returns when the reply is not valid HTTP. 401 and 403 are
        // tested before the 4xx range so they get their own code. 1xx, 2xx and 3xx all map to 0.
        if (code == -1) {
            return 183;
        } else if (code == 401 || code == 403) {
            return 181;
        } else if (code >= 400 && code <= 499) {
            return 182;
        } else if (code >= 500 && code <= 599) {
            return 182;
        }

        return 0;
    }

    /**
     * Error statuses make getInputStream throw, so the error stream is used instead. It may be
     * null, and the caller then returns 183.
     */
    private InputStream openStream(HttpURLConnection connection) {
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            stream = connection.getErrorStream();
        }

        return stream;
    }

    // HEAD requests and 1xx, 204 and 304 responses carry no body.
    private static boolean shouldReadBody(int method, int statusCode) {
        return method != HttpMethod.HEAD.getCode()
                && (STATUS_INFO_MIN > statusCode || statusCode >= 200)
                && statusCode != 204
                && statusCode != 304;
    }

    public NetworkResponse execute(ApiRequest source) {
        source.logRequest();
        NetworkResponse result;

        // Open connection
        HttpURLConnection connection = null;
        try {
            connection = source.method.openConnection(source);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (connection == null) {
            // This return and the other early returns skip result.logResponse(). Only the no-body
            // path and the end of the method call it.
            return new NetworkResponse().setCode(184);
        }

        result = new NetworkResponse();
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {

            // Obtain responses
            int responseCode = connection.getResponseCode();
            // The status is reported below for every response, successes included, before any
            // error return.
            int errorCode = toErrorCode(responseCode);
            // Report the status code
            NetworkBootstrap.getSettings().reportHttpError(source.url, responseCode);

            if (errorCode != 0) {
                return result.setCode(errorCode).setStatusCode(responseCode);
            }

            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key. Only the first value
                // of a repeated header is kept.
                if (entry.getKey() == null) {
                    continue;
                }
                headers.put(entry.getKey(), entry.getValue().get(0));
            }

            result.setHeaders(headers).setStatusCode(responseCode);

            // Determine whether there are any response payload based on HTTP Method or status code.
            if (!shouldReadBody(source.method.getCode(), responseCode)) {
                // Note: We cannot read the response content of HEAD requests or any responses that
                // should not include body, including 1xx, 204, 304, but the response header may
                // include parameters of content-length and content type.
                result.setCode(0).setJsonBody(true);
                // 'Response no body' means successful.
                result.logResponse();
                return result;
            }

            // Get data from the connection.
            in = openStream(connection);
            if (in == null) {
                return result.setCode(183);
            }
            buffer = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            // Reads in 16 KiB (0x4000) chunks until read returns -1.
            do {
                int readCount = in.read(data);
                if (readCount == -1) {
                    break;
                }
                buffer.write(data, 0, readCount);
            } while (true);

            // getContentLength is -1 when the server sends no length or the length exceeds int
            // range.
            result
                    .setBody(buffer.toByteArray(), connection.getContentLength())
                    .setJsonBody(true);

        } catch (UnknownHostException e) {

            // UnknownHostException and SocketTimeoutException extend IOException, so their catches
            // must stay ahead of it.
            e.printStackTrace();
            result.setCode(184);

        } catch (SocketTimeoutException e) {

            e.printStackTrace();
            result.setCode(187);

        } catch (IOException e) {

            e.printStackTrace();
            result.setCode(185);

        } finally {

            // This also runs on the early returns inside the try, so an opened connection is
            // disconnected on those paths too. If in.close() throws, disconnect and buffer close
            // are skipped and the error is only logged.
            try {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        result.logResponse();
        return result;
    }
}
