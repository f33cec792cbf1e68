package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.ProfileData;
import cn.m4399.operate.api.ResultCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;

/**
 * This class is used to access the APIs of this module.
 */
public class OperateApi {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final OperateApi INSTANCE = new OperateApi();
    private final FriendListRequest<ProfileData> requester = new FriendListRequest<ProfileData>();
    private final FriendSearch listRequester = new FriendSearch();
    private final FriendApi accountRequester = new FriendApi();
    private final FriendInviter activityRequester = new FriendInviter();

    /**
     * Get singleton.
     *
     * @return The singleton
     */
    public static OperateApi getInstance() {
        return INSTANCE;
    }

    /**
     * Checks run in this order: null callback, empty uid, SDK not initialised, user not logged in.
     * Only the initialisation failure returns false without logging; the others log an error. On
     * false the callback is never invoked.
     */
    private <T> boolean isValidRequest(ResultCallback<T> callback, String uid) {
        String errorMsg;
        if (callback == null) {
            errorMsg = "OpeDataListener listener cannot be null";
        } else if (TextUtils.isEmpty(uid)) {
            errorMsg = "Param error";
        } else if (!OperateFacade3.isInited()) {
            return false;
        } else {
            boolean isValid = SdkCore.getInstance().isLoggedIn();
            if (!isValid) {
                errorMsg = SdkCore.MODULE_NAME + " User not Valid";
            } else {
                return true;
            }
        }
        Log.e(SdkCore.MODULE_NAME, errorMsg);
        return false;
    }

    /**
     * Request a page of the list.
     *
     * @param type     Type of the list
     * @param page     Page
     * @param callback Callback
     */
    public void requestPage(int type, int page, final ResultCallback<ProfileData> callback) {
        // String.valueOf of an int is never empty, so for this request only the callback,
        // initialisation and login checks can fail.
        String userId = String.valueOf(type);
        if (isValidRequest(callback, userId)) {
            Params params = new Params<>()
                    .with("type", userId)
                    .with("page", page);
            /* request data */
            requester.fetchFriendList(params, callback);
        }
    }

    /**
     * Send a request bound to an activity.
     *
     * @param activity Activity
     * @param userId   UID
     * @param callback Callback
     */
    public void requestActivity(Activity activity, String userId, ResultCallback<Void> callback) {
        // The activity is checked before anything else, so a dead activity logs and returns even
        // when the callback is null.
        if (!AppCheck.isActivityAlive(activity)) {
            Log.e(SdkCore.MODULE_NAME, "Activity not valid");
        } else if (isValidRequest(callback, userId)) {
            activityRequester.invite(activity, userId, callback);
        }
    }

    /**
     * Follow a user.
     *
     * @param userId   UID
     * @param callback Callback
     */
    public void requestUser(String userId, ResultCallback<Void> callback) {
        if (isValidRequest(callback, userId)) {
            accountRequester.follow(userId, callback);
        }
    }

    /**
     * Un follow a user.
     *
     * @param uid      UID
     * @param callback Callback
     */
    public void requestAccount(String uid, ResultCallback<Void> callback) {
        if (isValidRequest(callback, uid)) {
            accountRequester.unfollow(uid, callback);
        }
    }


    /**
     * Request user list by userid
     *
     * @param uid      UID
     * @param callback Callback
     */
    public void requestList(String uid, ResultCallback<ProfileData> callback) {
        if (isValidRequest(callback, uid)) {
            listRequester.searchFriends(uid, callback);
        }
    }
}
