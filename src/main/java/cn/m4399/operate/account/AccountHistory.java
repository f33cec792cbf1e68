/*
 * Keeps a comma-separated list of recently used account strings in the "history_accounts" store.
 * getAccounts returns the raw list. addAccount puts the new entry first, drops earlier copies of
 * it and limits the list's length.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PropertiesStore;

class AccountHistory {
    private static final String PREF_NAME = "history_accounts";
    private static final int MAX_HISTORY = 5;
    private static final String KEY_ACCOUNTS = "accounts";

    static String getAccounts() {
        PropertiesStore history = PropertiesStore.open(PREF_NAME);
        return history.getString(KEY_ACCOUNTS, "");
    }

    static void addAccount(String toSave) {
        PropertiesStore history = PropertiesStore.open(PREF_NAME);
        String accounts = history.getString(KEY_ACCOUNTS, "");

        String[] oldAccounts;
        // When the stored value is null, the new entry alone becomes the list.
        if (null == accounts || null == (oldAccounts = accounts.split(","))) {
            history.put(KEY_ACCOUNTS, (Object) toSave);
            return;
        }

        // Only save latest `MAX_HISTORY` accounts
        StringBuilder newAccounts = new StringBuilder(toSave);
        int i = 0;
        for (String old : oldAccounts) {
            // i counts the old entries kept, so at most MAX_HISTORY - 1 (4) follow toSave, for
            // five in total. For example, saving b over a,b,c gives b,a,c.
            if (!toSave.equals(old) && i < MAX_HISTORY - 1) {
                newAccounts.append(",").append(old);
                i++;
            }
        }
        history.put(KEY_ACCOUNTS, (Object) newAccounts.toString()).save();
    }
}
