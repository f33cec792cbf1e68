// Stand-in for China Unicom's one-key login SDK: receives each result as a JSON string.
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String result);
}
