/*
 * Chooses and keeps one carrier login provider. startLogin resolves the provider type from the
 * config, the SIM's carrier and whether the current provider reports a new phone number. It then
 * either reuses the current provider when the type matches, or creates one and runs its init,
 * passing the code, message and provider to the callback.
 */
package cn.m4399.operate.account.login;

import android.text.TextUtils;

import cn.m4399.operate.CarrierAuthProvider;
import cn.m4399.operate.ChinaTelecomLoginHandler;
import cn.m4399.operate.CmUnionLogin;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.account.onekey.cu.CuOneKeyLogin;

/**
 * Picks the carrier provider the config names for the device's SIM card, and gets it ready (SDK
 * init and pre-login) the first time it is picked.
 */
class LoginDispatcher {
    private CarrierAuthProvider current;
    private String currentType;

    interface LoginCallback {
        void onResult(long code, String desc, CarrierAuthProvider provider);
    }

    private static CarrierAuthProvider create(String type, String service) {
        // The prefix picks the class: "Ct" and "Cu" get their own handlers, and any other type
        // falls to CmUnionLogin.
        if (type.startsWith("Ct")) {
            return new ChinaTelecomLoginHandler(type, service);
        } else if (type.startsWith("Cu")) {
            return new CuOneKeyLogin(type, service);
        }
        return new CmUnionLogin(type, service);
    }

    void startLogin(ClientConfig config, final LoginCallback callback) {
        boolean newPhone = current != null && current.getSdkConfig().isNewPhoneNo();
        String carrier = Carrier.detectCarrier().name().toLowerCase();
        String type = config.resolveProviderType(newPhone, carrier);
        Logger.verbose("====== 1.2 provider for %s: '%s'", carrier, type);
        if (TextUtils.isEmpty(type)) {
            callback.onResult(80102L, "no one-key login for carrier " + carrier, null);
            return;
        }
        if (type.equals(currentType)) {
            callback.onResult(0L, "success", current);
            return;
        }
        final CarrierAuthProvider provider = create(type, config.major);
        current = provider;
        // Both fields are set before the asynchronous init. A failed init clears currentType only
        // while this provider is still current, so the next call creates a fresh provider, and an
        // older provider's late failure cannot undo a later pick.
        currentType = type;
        provider.loginWithAccount(config, new InitCallback() {
            @Override
            public void onResult(long code, String msg) {
                if (code != 0L && current == provider) {
                    currentType = null;
                }
                callback.onResult(code, msg, provider);
            }
        });
    }

    CarrierAuthProvider getCurrentImpl() {
        return current;
    }
}
