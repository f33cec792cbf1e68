package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.OperateSdk4;

/**
 * Static entry points that forward each call, with its arguments unchanged, to the singleton
 * cn.m4399.operate.OperateApi.
 */
public class OperateApi {
    /**
     * Plain int codes 0 to 3 for callers; nothing in this class reads them.
     */
    public static final int STATUS_ZERO = 0;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;

    /**
     * Asks OperateSdk4 on every call; nothing is cached here.
     */
    public static TripleHolder getConfig() {
        return OperateSdk4.getConfig();
    }

    /**
     * See {@link cn.m4399.operate.OperateApi#requestPage(int, int, ResultCallback)}.
     */
    public static void handleActivityResult(int requestCode, int resultCode, ResultCallback<ProfileData> callback) {
        // Request and result codes are passed through as received, and the callback gets
        // ProfileData.
        cn.m4399.operate.OperateApi.getInstance().requestPage(requestCode, resultCode, callback);
    }

    /**
     * See {@link cn.m4399.operate.OperateApi#requestActivity(Activity, String, ResultCallback)} .
     *
     * @param activity Activity
     * @param page     page
     * @param callback callback
     */
    public static void launchWithActivity(Activity activity, String page,
                                          ResultCallback<Void> callback) {
        cn.m4399.operate.OperateApi.getInstance().requestActivity(activity, page, callback);
    }

    /**
     * See {@link cn.m4399.operate.OperateApi#requestUser(String, ResultCallback)} .
     *
     * @param page     page
     * @param callback callback
     */
    public static void launchByName(String page, ResultCallback<Void> callback) {
        cn.m4399.operate.OperateApi.getInstance().requestUser(page, callback);
    }

    /**
     * See {@link cn.m4399.operate.OperateApi#requestAccount(String, ResultCallback)} .
     *
     * @param type     type
     * @param callback callback
     */
    public static void checkState(String type, ResultCallback<Void> callback) {
        cn.m4399.operate.OperateApi.getInstance().requestAccount(type, callback);
    }

    /**
     * See {@link cn.m4399.operate.OperateApi#requestList(String, ResultCallback)}.
     *
     * @param type     fetch type
     * @param callback callback
     */
    public static void fetchData(String type, ResultCallback<ProfileData> callback) {
        cn.m4399.operate.OperateApi.getInstance().requestList(type, callback);
    }
}
