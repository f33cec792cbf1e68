/*
 * Reads a currency name and an integer rate from JSON once into final fields; a missing name
 * becomes an empty string and a missing rate becomes 1.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class CurrencyInfo {
    public final String currencyName;
    public final int currencyRate;

    public CurrencyInfo(JSONObject currencyJson) {
        currencyName = currencyJson.optString("currency_name", "");
        currencyRate = currencyJson.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "Currency{"
                + "name='" + currencyName + '\''
                + ", rate=" + currencyRate
                + '}';
    }
}
