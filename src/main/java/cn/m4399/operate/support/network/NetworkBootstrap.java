/*
 * Holds the process-wide Volley request queue and the DomainRecovery settings that the network
 * classes share. initialize or initializeWithConfig must run first: they create the queue once and
 * replace the default HTTPS socket factory. addRequest then gives each request a class-name tag
 * and its own retry policy before enqueuing it.
 */
package cn.m4399.operate.support.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import android.content.Context;

import cn.m4399.operate.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Initializes the network module, and offers {@link
 * NetworkBootstrap#addRequest}.
 */
public class NetworkBootstrap {
    /**
     * Null until one of the initialize methods runs; addRequest and ImageRequestBuilder read it
     * directly.
     */
    static RequestQueue requestQueue;
    /**
     * 15 s timeout, zero retries, backoff multiplier 1. Every request gets its own policy, since a
     * policy's timeout grows with each failure.
     */
    static DefaultRetryPolicy newRetryPolicy() {
        return new DefaultRetryPolicy(15000, 0, 1);
    }

    static DomainRecovery settings = new DomainRecovery();

    public static DomainRecovery getSettings() {
        return settings;
    }

    public static void addRequest(Request<?> request) {
        // Requests of the same class share one tag, which lets RequestQueue.cancelAll(tag) drop
        // them as a group.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(newRetryPolicy());
        requestQueue.add(request);
    }

    public static void initialize(Context context) {
        // Later calls keep the first queue, so the Context passed then is the one the queue keeps.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }
        // An SSL setup failure is only logged, so the queue stays usable with the platform's
        // original socket factory.
        try {
            installSslSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initializeWithConfig(
            Context context,
            String[][] configHosts,
            String[] backHosts,
            String defaultHost,
            DomainRecovery.DomainChangeListener listener) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }
        // Unlike the queue, the domain settings are re-initialized on every call.
        settings.init(configHosts, backHosts, defaultHost, listener);
        try {
            installSslSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void installSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());
        // Applies to every HttpsURLConnection created afterwards that does not set its own
        // factory, which includes those opened by a HurlStack built without one.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
