package cn.m4399.operate;

import android.net.Network;

/**
 * A request on its way through the interceptors. One that needs a Wi-Fi switch goes out on the
 * network it is bound to.
 */
public class NetRequest {
    private final boolean wifiSwitch;
    Network network;

    public NetRequest(boolean wifiSwitch) {
        this.wifiSwitch = wifiSwitch;
    }

    public boolean needsWifiSwitch() {
        return wifiSwitch;
    }

    public void bindNetwork(Network network) {
        this.network = network;
    }
}
