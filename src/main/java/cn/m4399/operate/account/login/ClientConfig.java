/*
 * Decrypts a login configuration sent by the server and keeps per-carrier app ids, secrets and
 * login API URLs, plus a list of allowed minor provider names for each operator alias and a set of
 * provider ids marked for the newer check. parse decrypts the "config" field and hands the JSON to
 * applyConfig. Nothing resolves until that has run, because providers stays null before it.
 * Callers then call resolveProviderType with the device mnc, which stores the operator alias in
 * major and maps the entry at index to a provider id. advanceIndex, hasNextMinor and resetIndex
 * let callers step through that operator's list.
 */
package cn.m4399.operate.account.login;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Params;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser, Serializable {
    /**
     * Builds the same URL that applyConfig stores in cuApi, so it can be used before any config
     * has been parsed.
     */
    public static String getUnicomApiUrl() {
        return ServerConfig.apiUrl("passport-unicom.html");
    }

    private static final long serialVersionUID = 5248967882356067238L;
    private static final String CHARSET_NAME = "utf-8";
    private static final int MODE_DECRYPT = 2;
    private static final String CIPHER_TRANSFORMATION = "DES/CBC/PKCS5Padding";
    private static final String DEFAULT_KEY = "YOUR_KEY";
    /**
     * Two-level lookup: the outer key is the mnc passed to resolveProviderType and the inner key
     * is a minor name from providers. For example, mnc "unicom" with minor "tianyi" gives
     * "CtUnicom".
     */
    private static final Params<String, ProviderMap> PROVIDER_TABLE = new Params<String, ProviderMap>()
            .with("mobile", new ProviderMap()
                    .with("", "CmMobile")
                    .with("unicom", "CuMobile")
                    .with("tianyi", "CtMobile"))
            .with("unicom", new ProviderMap()
                    .with("", "CmUnicom")
                    .with("unicom", "CuUnicom")
                    .with("tianyi", "CtUnicom"))
            .with("telecom", new ProviderMap()
                    .with("", "CmTelecom")
                    .with("unicom", "CuTelecom")
                    .with("tianyi", "CtTelecom"));

    private static final byte[] ZERO_IV = new byte[8];

    private String ctAppId;
    private String ctSecret;
    private String ctApi;
    private String cuSecret;
    private String cuKey;
    private String cuApi;
    private String cmAppId;
    private String cmSecret;
    private String cmApi;
    /**
     * Maps each operator alias to its filtered JSONArray of minor names. It is null until
     * applyConfig runs.
     */
    private JSONObject providers;
    /**
     * Position in the current operator's minor list. Only advanceIndex and resetIndex change it,
     * and nothing here checks it against the list length.
     */
    private int index;
    /**
     * Operator alias from the last resolveProviderType call that found one. hasNextMinor reads it.
     */
    @Nullable
    String major;
    // Provider types for which the newer check is configured
    final Set<String> newerCheckSet = new HashSet<>();

    /**
     * Reverses the server's encoding: Base64 (no wrap), then DES/CBC with PKCS5 padding, then
     * UTF-8. On any failure it returns "{}", so parse still gets parsable JSON and applyConfig
     * runs with empty sections.
     */
    private static String decrypt(String data) {
        try {
            // Base64 text never contains a backslash, so this undoes JSON escaping such as "\/"
            // before decoding.
            data = data.replaceAll("\\\\", "");
            byte[] key = DEFAULT_KEY.getBytes(CHARSET_NAME);
            SecretKey sKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(ZERO_IV);
            // MODE_DECRYPT has the same value as Cipher.DECRYPT_MODE.
            cipher.init(MODE_DECRYPT, sKey, iv);
            return new String(cipher.doFinal(Base64.decode(data.getBytes(CHARSET_NAME), Base64.NO_WRAP)), CHARSET_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    public String getCmApi() {
        return cmApi;
    }

    /**
     * Returns the provider id for the current index, or "" when there is no config, no alias for
     * mnc, no table row, or an empty list. For example, mnc "unicom" whose alias list is
     * ["tianyi","unicom"] at index 0 returns "CtUnicom". If newPhoneNo is set and that id is in
     * newerCheckSet, it returns "" instead.
     */
    public String resolveProviderType(boolean newPhoneNo, String mnc) {
        if (providers == null) {
            return "";
        }

        String major = Carrier.OPERATOR_ALIASES.get(mnc);
        if (major == null || providers == null) {
            return "";
        }
        this.major = major;

        // The table is keyed by the raw mnc, while the providers list is keyed by its alias.
        Params<String, String> minorTypes = PROVIDER_TABLE.get(mnc);
        JSONArray jArray = providers.optJSONArray(major);
        Logger.verbose("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                newPhoneNo, mnc, this.major, minorTypes, newerCheckSet);

        if (minorTypes == null || jArray == null || jArray.length() <= 0) {
            return "";
        }

        String minor = jArray.optString(index, "");
        Logger.verbose("=========== index:%s minor: %s, jArray: %s", index, minor, jArray);
        String payload = minorTypes.getOrElse(minor, "");
        if (newPhoneNo && newerCheckSet.contains(payload)) {
            return "";
        }

        return payload;
    }

    /**
     * Reads three optional sections: "app" for credentials, "provider" for the minor lists and
     * "newerCheck" for flagged ids. The API URLs are set whether or not "app" is present.
     */
    void applyConfig(JSONObject jo) {
        JSONObject jsonObject = jo.optJSONObject("app");
        if (jsonObject != null) {
            JSONObject tianyi = jsonObject.optJSONObject("tianyi");
            if (tianyi != null) {
                ctAppId = tianyi.optString("appId");
                ctSecret = tianyi.optString("secret");
            }
            JSONObject unicom = jsonObject.optJSONObject("unicom");
            if (unicom != null) {
                cuSecret = unicom.optString("secret");
                cuKey = unicom.optString("key");
            }
            JSONObject cmcc = jsonObject.optJSONObject("");
            if (cmcc != null) {
                cmAppId = cmcc.optString("appId");
                cmSecret = cmcc.optString("secret");
            }
        }
        ctApi = ServerConfig.apiUrl("passport-tianyi.html");
        cuApi = ServerConfig.apiUrl("passport-unicom.html");
        cmApi = ServerConfig.apiUrl("passport-cmcc.html");

        // Always replaced with a fresh object, so hasProviders becomes true after any call, even
        // when "provider" is absent.
        providers = new JSONObject();
        JSONObject jObject = jo.optJSONObject("provider");
        if (jObject != null) {
            // A JSONException from getString stops the loop. Keys already put are kept and later
            // ones are skipped.
            try {
                Iterator<String> iterator = jObject.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    JSONArray jsonArray = jObject.optJSONArray(key);
                    if (jsonArray != null) {
                        String str;
                        JSONArray newArray = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            str = jsonArray.getString(i);
                            // Keeps only names that PROVIDER_TABLE's inner maps can resolve. Other
                            // names are dropped, so index counts only the kept entries.
                            if (str.equals("") || str.equals("tianyi")
                                    || str.equals("unicom")) {
                                newArray.put(str);
                            }
                        }
                        providers.put(key, newArray);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray arr = jo.optJSONArray("newerCheck");
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                // entries have the form "minor-major"
                String str = arr.optString(i);
                // Entries that do not split into exactly two parts are skipped.
                String[] segments = str.split("-");
                if (segments.length != 2) {
                    continue;
                }

                String minor = segments[0];
                String major = segments[1];
                // Reverse lookup: finds an mnc whose alias equals the major part, then takes the
                // id stored under the minor part in that mnc's row.
                for (Map.Entry<String, String> entry : Carrier.OPERATOR_ALIASES.entrySet()) {
                    if (entry.getValue().equals(major)) {
                        ProviderMap providerMap = PROVIDER_TABLE.get(entry.getKey());
                        if (providerMap != null) {
                            String providerId = providerMap.get(minor);
                            if (providerId != null) {
                                newerCheckSet.add(providerId);
                            }
                            // Breaks only once a table row is found. Aliases with no row are
                            // passed over and the search goes on.
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean isNewerChecked(String type) {
        return newerCheckSet.contains(type);
    }

    public void resetIndex() {
        this.index = 0;
    }

    public String getCtSecret() {
        return ctSecret;
    }

    boolean hasProviders() {
        return providers != null;
    }

    /**
     * Accepts the response only when "code" is 100 and "result" is non-empty. The HTTP status is
     * not consulted.
     */
    @Override
    public boolean isSuccess(int status, JSONObject jo) {
        return new JsonChecker()
                .requireEqual(100, "code")
                .requireNonEmpty("result")
                .check(jo);
    }

    @Override
    public void parse(JSONObject jo) {
        // If the decrypted text is not a JSON object, the constructor throws before applyConfig
        // runs, so the earlier state is left unchanged.
        try {
            String config = jo.optString("config");
            String json = decrypt(config);
            Logger.verbose("", json);

            applyConfig(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctAppId + '\'' +
                ", ctSecret='" + ctSecret + '\'' +
                ", ctApi='" + ctApi + '\'' +
                ", cuKey='" + cuSecret + '\'' +
                ", cuPublicKey='" + cuKey + '\'' +
                ", cuApi='" + cuApi +
                "" + cmAppId + '\'' +
                ", cmKey='" + cmSecret + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * Moves to the next minor name. Call hasNextMinor first, since nothing here stops index from
     * passing the end.
     */
    public void advanceIndex() {
        this.index++;
    }

    public String getCuSecret() {
        return cuSecret;
    }

    public String getCmSecret() {
        return cmSecret;
    }

    public String getCmAppId() {
        return cmAppId;
    }

    public String getCtApi() {
        return ctApi;
    }

    public String getCtAppId() {
        return ctAppId;
    }

    public String getCuKey() {
        return cuKey;
    }

    /**
     * True when the list for major has an entry after index. For a list of length 3, index 1 gives
     * true and index 2 gives false.
     */
    public boolean hasNextMinor() {
        boolean hasAnother = false;
        if (providers != null) {
            JSONArray jArray = providers.optJSONArray(major);
            hasAnother = (jArray != null && jArray.length() - 1 > index);
        }
        return hasAnother;
    }

    /**
     * Overrides with to return ProviderMap, so the chained calls in PROVIDER_TABLE build values of
     * the declared type.
     */
    private static final class ProviderMap extends Params<String, String> {
        @Override
        public ProviderMap with(String key, String val) {
            super.with(key, val);
            return this;
        }
    }
}
