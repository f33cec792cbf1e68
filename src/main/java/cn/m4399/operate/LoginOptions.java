/*
 * Holds two one-key login init settings through chained setters that each return this; only
 * getDescription reads them back.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Options of the one-key login init.
 */
public class LoginOptions {
    private boolean syncRequired;
    private Context context;

    public LoginOptions setSyncRequired(boolean syncRequired) {
        this.syncRequired = syncRequired;
        return this;
    }

    public LoginOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    public String getDescription() {
        return "LoginOptions{syncRequired=" + syncRequired + ", context=" + context + '}';
    }
}
