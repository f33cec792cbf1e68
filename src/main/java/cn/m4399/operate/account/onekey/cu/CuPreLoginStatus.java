/*
 * Parses the Unicom SDK's pre-login JSON into fields and decides whether the result is still
 * usable. It also maps the result to the shared PreLoginStatus2 and turns it back into JSON for
 * error reports.
 */
package cn.m4399.operate.account.onekey.cu;

import androidx.annotation.NonNull;

import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status of China Unicom's pre-login.
 */
class CuPreLoginStatus {
    // Default value of the exp field.
    private static final int DEFAULT_EXP = 60 * 3;
    /**
     * Default non-success code, kept by the no-argument constructor.
     */
    int resultCode = 80104;
    String resultMsg;
    int operator;
    String fakeMobile;
    String accessCode;
    /**
     * Read from resultData.exp, or DEFAULT_EXP when the key is absent; isValid compares it with
     * System.currentTimeMillis().
     */
    long exp;
    String seq;
    boolean newPhoneNo;

    CuPreLoginStatus() {
    }

    /**
     * Copies only the code and message; every other field keeps its default, so exp is 0.
     */
    CuPreLoginStatus(Result<?> result) {
        resultCode = result.getCode();
        resultMsg = result.getMessage();
    }

    static CuPreLoginStatus parse(String result) {
        CuPreLoginStatus status = new CuPreLoginStatus();
        try {
            JSONObject json = new JSONObject(result);

            int code = json.optInt("resultCode");
            // The SDK code 100 becomes 0, the value isValid requires; any other code, such as 101,
            // stays as it is.
            status.resultCode = code == 100 ? 0 : code;
            status.resultMsg = json.optString("resultMsg");
            status.seq = json.optString("seq");
            JSONObject data = json.optJSONObject("resultData");
            // Without resultData, accessCode and fakeMobile stay null and exp stays 0.
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.fakeMobile = data.optString("fakeMobile");
                status.exp = data.optLong("exp", DEFAULT_EXP);
                status.operator = data.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON yields code 185; fields parsed before the exception keep their
            // values.
            status.resultCode = 185;
            status.resultMsg = ResourceHelper2.getString(
                    ResourceHelper2.getResId("m4399_network_error_parse"));
        }

        return status;
    }

    boolean isValid() {
        // Needs both code 0 and the current time still below exp.
        return resultCode == 0 && System.currentTimeMillis() < exp;
    }

    @Override
    @NonNull
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + exp +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }

    PreLoginStatus2 toPreLoginInfo() {
        int carrier;
        // Map the operator of the CU SDK to the carrier code.
        if (operator == 1) {
            // Operator 1 maps to 0, 3 to 1, 2 to 2, and anything else, including a missing
            // operator (0), maps to 3.
            carrier = 0;
        } else if (operator == 2) {
            carrier = 2;
        } else if (operator == 3) {
            carrier = 1;
        } else {
            carrier = 3;
        }
        // The third argument is always 1 for this class.
        return new PreLoginStatus2(resultCode, carrier, 1, fakeMobile, newPhoneNo);
    }

    String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a missing msg, seq, fakeMobile or accessCode is left
            // out of the JSON.
            json.putOpt("code", resultCode);
            json.putOpt("msg", resultMsg);
            json.putOpt("seq", seq);
            JSONObject data = new JSONObject();
            data.putOpt("fakeMobile", fakeMobile);
            data.putOpt("accessCode", accessCode);
            data.putOpt("exp", exp);
            json.putOpt("response", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
