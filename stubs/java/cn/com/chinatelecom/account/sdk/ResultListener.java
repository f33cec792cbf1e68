// Stand-in for China Telecom's one-key login SDK: receives each result as a JSON string.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
