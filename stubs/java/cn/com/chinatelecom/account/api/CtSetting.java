// Stand-in for China Telecom's one-key login SDK: request timeouts of a pre-login call.
package cn.com.chinatelecom.account.api;

public class CtSetting {
    final int connectTimeout;
    final int readTimeout;
    final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }

    public int getTotalTimeout() {
        return totalTimeout;
    }
}
