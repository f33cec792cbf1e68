/*
 * Holds a client's id and group, plus a platform that defaults to "1" and an optional secret, both
 * set through chainable setters.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class FvClient {
    public static final String TYPE_PRIMARY = "1";
    public static final String TYPE_SECONDARY = "2";

    public static final String PLATFORM_DEFAULT = "1";

    public final String group;
    public final String clientId;
    public String platform = PLATFORM_DEFAULT;
    public String secret;

    public FvClient(String clientId, String group) {
        this.group = group;
        this.clientId = clientId;
    }

    public FvClient setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds a debug string of all four fields, quoting id and secret but not platform or
        // group.
        return "FvClient{" +
                "platform=" + platform +
                ", group=" + group +
                ", id='" + clientId + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }

    /**
     * Returns this so it can be chained with setPlatform.
     */
    public FvClient setSecret(String secret) {
        this.secret = secret;
        return this;
    }
}
