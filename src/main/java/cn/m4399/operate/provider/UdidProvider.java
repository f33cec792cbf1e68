/*
 * Supplies a udid from preferences, or, when none is stored, by binding the game center's task
 * service and waiting for its callback. loadLocalUdid starts this, and the result lands in
 * onUdidReceived, which checks it, persists valid values and unbinds. Until then getUdid returns
 * an empty string.
 */
package cn.m4399.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.oss.aidl.task.ISdkTaskCallback;
import app.oss.aidl.task.ITaskBinder;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;

/**
 * Provides the udid, read from local preferences or from the game center service.
 */
class UdidProvider {
    /**
     * Any udid starting with this prefix is treated as invalid and is never stored.
     */
    private static final String INVALID_UDID_PREFIX = "1000";
    private static final String SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private static final String LOCAL_UDID_KEY = "UdidProvider.KEY_LOCAL_UDID";

    private static final String EMPTY = "";
    private String udid;

    private UdidConnection connection;

    private class UdidConnection implements ServiceConnection {
        private ITaskBinder remoteService;

        private final ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {
            @Override
            public void onTaskResult(String result) throws RemoteException {
                // Handles the result first, then removes this callback from the service.
                onUdidReceived(result);
                remoteService.unregisterCallback(callback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                remoteService = ITaskBinder.Stub.asInterface(service);
                // The callback is registered before start is called, so the task's result has a
                // listener.
                remoteService.registerCallback(callback);
                remoteService.start();
            } catch (Exception e) {
                Logger.wtf("Read remote UDID failed: %s", e.getMessage());
                onUdidReceived(EMPTY);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing to do
        }
    }

    private void bindUdidService() {
        // Without the game center the udid is set empty and no binding is attempted.
        if (!AppCheck.isGameCenterInstalled()) {
            udid = EMPTY;
            return;
        }

        connection = new UdidConnection();
        Intent serviceIntent = new Intent(SERVICE_ACTION);
        serviceIntent.setPackage("com.m4399.gamecenter");
        try {
            // bindService returns false when the service can't be found or bound; the udid is then
            // empty and no callback will arrive.
            if (!OperateSdk2.getAppContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                Logger.wtf("Setup udid service failed: %s", "bind service failed");
                udid = EMPTY;
            }
        } catch (Exception e) {
            Logger.wtf("Setup udid service failed: %s", e.getMessage());
            udid = EMPTY;
        }
    }

    private void onUdidReceived(String readUdid) {
        // For example, "" or "1000..." clears udid, while any other value is kept and written to
        // preferences, so the next loadLocalUdid skips the service.
        if (TextUtils.isEmpty(readUdid) || readUdid.startsWith(INVALID_UDID_PREFIX)) {
            // Invalid.
            udid = EMPTY;
        } else {
            udid = readUdid;
            PreferenceHelper.writeString(LOCAL_UDID_KEY, udid);

        }
        // Unbinding is guarded because unbindService throws if the connection is no longer bound,
        // and connection is nulled so it is unbound only once.
        try {
            if (connection != null) {
                OperateSdk2.getAppContext().unbindService(connection);
                connection = null;
            }
        } catch (Exception e) {
            Logger.verbose("Unbind udid service failed: %s", e.getMessage());
        }
    }

    /**
     * Returns before the service answers, so a getUdid call made right after may return "".
     */
    public void loadLocalUdid() {
        String localUdid = PreferenceHelper.readString(LOCAL_UDID_KEY, EMPTY);
        if (TextUtils.isEmpty(localUdid)) {
            bindUdidService();
        } else {
            udid = localUdid;
        }
    }

    void saveUdid(String udid) {
        // 有效，但是本地还没有记录，才需要保存
        if (TextUtils.isEmpty(udid) || udid.startsWith(INVALID_UDID_PREFIX) ||
                !TextUtils.isEmpty(this.udid)) {
            return;
        }

        this.udid = udid;
        PreferenceHelper.writeString(LOCAL_UDID_KEY, udid);
    }
    public String getUdid() { return null == udid ? "" : udid; }
}
