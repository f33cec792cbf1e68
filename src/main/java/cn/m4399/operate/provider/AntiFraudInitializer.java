/*
 * Starts the SmAntiFraud device-fingerprint SDK and hands out the device id it reports. init runs
 * only when the account config allows the check and the current process is the main one. It builds
 * an option with a fixed organization, app id, public key and channel, names the data items the
 * SDK must not collect, and then creates the SDK. getDeviceId uses the same config check and
 * caches the SDK's id in deviceId, asking the SDK again only while the cached value is empty.
 */
package cn.m4399.operate.provider;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

import java.util.HashSet;
import java.util.Set;

class AntiFraudInitializer {
    private static final String ORGANIZATION = "YOUR_SM_ORGANIZATION";
    private static final String APP_ID = "default";
    private static final String PUBLIC_KEY =
            "MIIDOzCCAiOgAwIBAgIBMDANBgkqhkiG9w0BAQUFADA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wHhcNMTgwMjExMDg0NTIyWhcNMzgwMjA2MDg0NTIyWjA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkF+2AicVKj7SaHw3dbJt3i6fkL1WfLw1WRqe8r8Cc7qJOshaqNvCzW1qRX6E5H/umtl1Uj99V07uewUFk96xY/+s/GuBnbGoSrcu3OAHDgEGuY5atZo+umIk7LufAif2VUcNGY3nWxGcig20ExO/6nAf/G3Xxo4QL8fBdPG/prOXxSvtJiPls1Qg9zzSgAH+HMCAINMsuJmzDQiTt6Me8k7YHts+jWQF7KF25plITcW1Qmy3Aw8qYjVhbHn8KTAEeuQhmM5RS6KP1Hu71q4DYOWcx44QThSbiAYwG1JQBBwM8XnBfVYMpr6Qi0owibNYoZ/S6xwfRFGB0W1HeG9WfAgMBAAGjUDBOMB0GA1UdDgQWBBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAfBgNVHSMEGDAWgBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQB5MWz1RGFG537rJCtHp+LqxR9iJSFsHiW3ZoLIAeyD0oJ69RcL2gE/TNWmE9zYUkd9TdNtXqxlNPpj1P1/+x781neWnGou/n/XFS82T5S339X3DIjHc/IqOzwnxEOKH2V0NmK9iKgx6H05Q9MMvUXFsL3QK2hDMAVY28roRiC4S1yfJJaA08DfvXZf6cVx1xfWl+ks57+3knkoWap1rjwh1RdGk5ChPbzD0AnAcWTMWRCbjuJnttlmWZnI1I6mhcQUKUEMoj8sR8m11YJ5woscYPsIle/rJOOosuMghczD1vRcg3eLUaWn1A5rsBa82RyxhiuYocEQVX59Hy6v3npT";
    private static final String CHANNEL = "4399";
    /**
     * Starts empty so the first getDeviceId call asks the SDK; it stays empty while the check is
     * disabled.
     */
    private String deviceId = "";

    /**
     * 仅在主进程中调用防欺诈的初始化
     *
     * @return true: 主进程
     * false: 子进程
     */
    private boolean isMainProcess(Context context) {
        // Application.getProcessName exists only from API 28, so on older versions the check is
        // skipped and every process counts as main.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getPackageName().equals(Application.getProcessName());
        }
        return true;
    }

    private boolean isFraudCheckEnabled() {
        OperateConfig config = OperateSdk4.getInstance().getAccountCallback();
        // A missing config counts as enabled, so the SDK starts by default; only a config whose
        // isSmEnable is false turns it off.
        return config == null || config.isSmEnable();
    }

    void init() {
        Context context = OperateSdk2.getAppContext();
        if (isFraudCheckEnabled() && isMainProcess(context)) {
            SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
            option.setOrganization(ORGANIZATION);
            option.setAppId(APP_ID);
            option.setPublicKey(PUBLIC_KEY);
            option.setChannel(CHANNEL);
            // Entries are plain strings handed to setNotCollect, so each one is matched exactly as
            // written here.
            Set<String> set = new HashSet<>();
            set.add("abtmac");
            set.add("adid");
            set.add("apps");
            set.add("aps");
            set.add("bssid");
            set.add("cell");
            set.add("iccid");
            set.add("imei");
            set.add("imsi");
            set.add("mac");
            set.add("net");
            set.add("network");
            set.add("oaid");
            set.add("opertator");
            set.add("props_sn");
            set.add("riskapp");
            set.add("sdCacheLimit");
            set.add("sensor");
            set.add("sensorsData");
            set.add("sn");
            set.add("ssid");
            set.add("wifiip");
            option.setNotCollect(set);

            // The option must be fully set before create, since it is passed only at this point.
            SmAntiFraud.create(context, option);
            Logger.verbose("HGH, init SM sdk %s", SmAntiFraud.getSDKVersion());
        }
    }

    String getDeviceId() {
        // TextUtils.isEmpty also covers null, so an empty or null id from the SDK triggers another
        // query on the next call instead of being cached.
        if (isFraudCheckEnabled() && TextUtils.isEmpty(deviceId)) {
            deviceId = SmAntiFraud.getDeviceId();
        }
        return deviceId;
    }
}
