package cn.m4399.operate.account.login;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceIds;

import java.util.HashMap;
import java.util.Map;

/**
 * The carrier of the device's SIM card.
 */
public enum Carrier {
    MOBILE("cmcc_account_brand_logo", "00", "02", "04", "07", "08", "13"),
    UNICOM("unicom_account_brand_logo", "01", "06", "09"),
    TELECOM("ct_account_brand_logo", "03", "05", "11"),
    UNKNOWN(null);

    /**
     * The SIM's carrier (the lower-case name) to the server's provider key.
     */
    public static final Map<String, String> OPERATOR_ALIASES = new HashMap<>();
    /**
     * The lower-case name to the name used in reports.
     */
    public static final NameTable REPORT_NAMES = new NameTable();

    static {
        OPERATOR_ALIASES.put("mobile", "cmcc");
        OPERATOR_ALIASES.put("unicom", "unicom");
        OPERATOR_ALIASES.put("telecom", "telecom");
        REPORT_NAMES.put("mobile", "CM");
        REPORT_NAMES.put("unicom", "CU");
        REPORT_NAMES.put("telecom", "CT");
    }

    private final String logo;
    private final String[] mncs;

    Carrier(String logo, String... mncs) {
        this.logo = logo;
        this.mncs = mncs;
    }

    /**
     * The SIM's MCC+MNC, "" without a ready SIM card.
     */
    public static String getSimOperator() {
        Context context = OperateSdk2.getAppContext();
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return "";
        }
        String operator = tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    private static Carrier of(String operator) {
        if (operator != null && operator.startsWith("460") && operator.length() >= 5) {
            String mnc = operator.substring(3);
            for (Carrier carrier : values()) {
                for (String m : carrier.mncs) {
                    if (m.equals(mnc)) {
                        return carrier;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    public static Carrier detectCarrier() {
        return of(getSimOperator());
    }

    /**
     * The report name of the carrier of an MCC+MNC.
     */
    public static String getOperatorName(String operator) {
        return REPORT_NAMES.lookup(of(operator).name().toLowerCase(), "unknown");
    }

    /**
     * Logs which carrier SDK serves the login (its name's string resource) for the SIM at hand.
     */
    public static void logCarrierInfo(int sdkNameRes) {
        Logger.debug("====== one-key login by %s, SIM: %s(%s)", ResourceIds.getString(sdkNameRes),
                detectCarrier(), getSimOperator());
    }

    /**
     * The carrier's logo, 0 when the carrier is unknown.
     */
    public int getLogoRes() {
        return logo == null ? 0 : ResourceIds.getDrawableId(logo);
    }

    public static class NameTable extends HashMap<String, String> {
        public String lookup(String key, String fallback) {
            String value = get(key);
            return value == null ? fallback : value;
        }
    }
}
