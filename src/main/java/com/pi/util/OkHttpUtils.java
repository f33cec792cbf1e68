/*
 * Wraps one shared OkHttpClient to make asynchronous GET and JSON POST requests, and hands each
 * result back on the Android main thread. getInstance creates the single instance lazily; the
 * constructor sets 10-second timeouts and a Handler bound to the main Looper. Each request method
 * enqueues a call, and OkHttp's callback reads the body on its worker thread. It then posts a
 * Runnable to the handler, which calls onSuccess with the body text for status 200 and onFail for
 * any other status. Transport errors reach onFail as the IOException itself.
 */
package com.pi.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpUtils {
    /**
     * Only postForString uses this type; postForRealString builds its own "application/json" type
     * without a charset.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that skips the
     * lock never sees a partly built instance.
     */
    private static volatile OkHttpUtils instance = null;
    private Handler mHandler;
    private OkHttpClient okHttpClient;

    private OkHttpUtils() {
        // Every callback is posted through this handler, so callers may touch UI from onSuccess
        // and onFail even though OkHttp completes on a background thread.
        mHandler = new Handler(Looper.getMainLooper());
        // Each timeout applies on its own: for example, a server that accepts the connection but
        // sends nothing for 10 seconds triggers the read timeout, which surfaces through
        // onFailure.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpUtils getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    public void getForString(String url, final HttpCallback callBack) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                ResponseBody responseBody = response.body();
                // The body is read here on the worker thread because string() blocks and consumes
                // the stream; a missing body gives onSuccess(null) when the status is 200.
                final String string = null == responseBody ? null : responseBody.string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only exactly 200 counts as success; a 201 or 204, for example, goes to
                        // onFail with a generic exception and the body text is dropped.
                        if (code == 200) {
                            callBack.onSuccess(string);
                        } else {
                            callBack.onFail(new Exception("状态码不为200!"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the json string as the request body exactly as given, with a fixed set of headers
     * including the two x-log values.
     */
    public void postForRealString(String url, String json, final HttpCallback callBack) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("x-log-apiversion", "0.6.0")
                .addHeader("x-log-bodyrawsize", "0")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "text")
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String string = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            callBack.onSuccess(string);
                        } else {
                            callBack.onFail(new Exception("状态码不为200!"));
                            // This method alone also logs the non-200 status code, after the
                            // failure callback has already run.
                            LogUtils.d(" return code::" , code);
                        }
                    }
                });
            }
        });
    }

    /**
     * The JSONObject is serialized with toString and sent as a UTF-8 JSON body.
     */
    public void postForString(String url, JSONObject jsonObject, final HttpCallback callBack) {
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String string = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            callBack.onSuccess(string);
                        } else {
                            callBack.onFail(new Exception("状态码不为200!"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Both methods run on the main thread; onFail receives either the transport IOException or a
     * generic Exception for a non-200 status.
     */
    public interface HttpCallback {
        void onSuccess(String result);

        void onFail(Exception e);
    }
}
