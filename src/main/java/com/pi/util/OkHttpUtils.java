package com.pi.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import u3007ou30070Ou30070O.O8;
import u3007ou30070Ou30070O.Oo0_2;
import u3007ou30070Ou30070O.Ou3007;
import u3007ou30070Ou30070O.Ou30070O8Oo;
import u3007ou30070Ou30070O.Ou3007oO;
import u3007ou30070Ou30070O.u30078u3007u300700;
import u3007ou30070Ou30070O.u3007o8OOoO0;
import u3007ou30070Ou30070O.u3007oO_2;

/**
 * One shared client. Every HttpCallback method runs on the main thread via mHandler.
 */
public final class OkHttpUtils {
    private static final Ou30070O8Oo MEDIA_TYPE_JSON = Ou30070O8Oo.〇O8("application/json; charset=utf-8");
    private static OkHttpUtils instance = null;
    private Handler mHandler;
    private u3007o8OOoO0 okHttpClient;

    private OkHttpUtils() {
        // Bound to the main looper so the callbacks can touch UI directly.
        mHandler = new Handler(Looper.getMainLooper());
        // Each of the three settings is 10 seconds.
        okHttpClient = new u3007o8OOoO0.O8u3007oO8u300788()
                .〇Ooo(10, TimeUnit.SECONDS)
                .〇oO(10, TimeUnit.SECONDS)
                .〇o0〇o0(10, TimeUnit.SECONDS)
                .O8〇oO8〇88();
    }

    /**
     * The lock is taken only while the instance is still unset.
     */
    public static OkHttpUtils getInstance() {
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
        Ou3007 request = new Ou3007.O8u3007oO8u300788()
                .〇O8(url)
                .〇O8()
                .O8〇oO8〇88();

        okHttpClient.O8〇oO8〇88(request).O8〇oO8〇88(new Oo0_2() {
            @Override
            public void onFailure(u3007oO_2 call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callBack must be non-null. A null one throws on the main thread, not in
                        // the caller.
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(u3007oO_2 call, u30078u3007u300700 response) throws IOException {
                // Status and body text are captured here so the posted Runnable only reads final
                // values.
                final int code = response.〇8〇0();
                Ou3007oO responseBody = response.Oo();
                // A missing body becomes null, so a 200 with no body reaches onSuccess(null).
                final String string = null == responseBody ? null : responseBody.〇o〇0O〇0O();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only exactly 200 counts as success. Any other code, including 201 or
                        // 204, goes to onFail and drops the body.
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

    public void postForRealString(String url, String json, final HttpCallback callBack) {
        // The media type here has no charset, unlike MEDIA_TYPE_JSON. The headers below are sent
        // unchanged on every call.
        O8 requestBody = O8.O8〇oO8〇88(Ou30070O8Oo.〇O8("application/json"), json);
        Ou3007 request = new Ou3007.O8u3007oO8u300788()
                .〇O8(url)
                .O8〇oO8〇88("x-log-apiversion", "0.6.0")
                .O8〇oO8〇88("x-log-bodyrawsize", "0")
                .O8〇oO8〇88("Content-Type", "application/json")
                .O8〇oO8〇88("Accept", "text")
                .〇O8(requestBody)
                .O8〇oO8〇88();

        okHttpClient.O8〇oO8〇88(request).O8〇oO8〇88(new Oo0_2() {
            @Override
            public void onFailure(u3007oO_2 call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(u3007oO_2 call, u30078u3007u300700 response) throws IOException {
                final int code = response.〇8〇0();
                final String string = response.Oo().〇o〇0O〇0O();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            callBack.onSuccess(string);
                        } else {
                            callBack.onFail(new Exception("状态码不为200!"));
                            // Logged after onFail, so the status code is visible even though the
                            // exception text omits it.
                            LogUtils.d(" return code::" , code);
                        }
                    }
                });
            }
        });
    }

    public void postForString(String url, JSONObject jsonObject, final HttpCallback callBack) {
        // The object is sent as its toString form. A null jsonObject throws here, before any
        // request is made.
        O8 requestBody = O8.O8〇oO8〇88(MEDIA_TYPE_JSON, jsonObject.toString());
        Ou3007 request = new Ou3007.O8u3007oO8u300788()
                .〇O8(url)
                .〇O8(requestBody)
                .O8〇oO8〇88();

        okHttpClient.O8〇oO8〇88(request).O8〇oO8〇88(new Oo0_2() {
            @Override
            public void onFailure(u3007oO_2 call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(u3007oO_2 call, u30078u3007u300700 response) throws IOException {
                final int code = response.〇8〇0();
                final String string = response.Oo().〇o〇0O〇0O();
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

    public interface HttpCallback {
        void onSuccess(String result);

        void onFail(Exception e);
    }
}
