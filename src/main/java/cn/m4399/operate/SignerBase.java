/*
 * Subclasses build the string to sign; signAndDigest passes it through Md5Util2.md5Hex and
 * lower-cases the resulting hex.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public abstract class SignerBase {
    public abstract String getSecret();

    protected abstract String sign(String secret);

    public abstract JSONObject getParams();

    public String signAndDigest(String secret) {
        return Md5Util2.md5Hex(sign(secret)).toLowerCase();
    }
}
