/*
 * A lazily created singleton that asks the ConnectivityManager for a cellular network with
 * internet access. At most one request is kept as pending, and a new requestNetwork unregisters
 * the older one before filing its own. When a network comes up, the callback clears pending if it
 * is still the current one and hands the network and itself to the listener. After onAvailable the
 * callback stays registered until it is passed to unregister.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * Asks the system for the mobile data network, so that a request can go out over it while Wi-Fi
 * is on.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequester {
    private static NetworkRequester instance;
    private final ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback pending;

    private NetworkRequester(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A null context takes the SDK's application context.
     */
    public static synchronized NetworkRequester getInstance(Context context) {
        // The first caller's context fixes the manager, and contexts given on later calls are
        // ignored.
        if (instance == null) {
            instance = new NetworkRequester(context != null ? context : OperateSdk2.getAppContext());
        }
        return instance;
    }

    public void requestNetwork(final Listener listener) {
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        // onAvailable runs on a thread chosen by the ConnectivityManager, so it locks the same
        // monitor as requestNetwork.
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                synchronized (NetworkRequester.this) {
                    // A callback replaced by a newer request must not clear pending, which now
                    // belongs to that newer request.
                    if (pending == this) {
                        pending = null;
                    }
                }
                listener.onAvailable(network, this);
            }
        };
        synchronized (this) {
            // Unregistering the older callback keeps a single cellular request open and drops its
            // listener if no network has come up yet.
            if (pending != null) {
                manager.unregisterNetworkCallback(pending);
            }
            pending = callback;
        }
        manager.requestNetwork(request, callback);
    }

    public void unregister(ConnectivityManager.NetworkCallback callback) {
        manager.unregisterNetworkCallback(callback);
    }

    public interface Listener {
        void onAvailable(Network network, ConnectivityManager.NetworkCallback callback);
    }
}
