/*
 * Keeps the current user model, persists it, and tells java.util.Observable observers when it is
 * cleared or saved. login restores a user from serialized storage or, failing that, from the
 * "device" preferences, then hands it to AccountFacade. refreshUser, loadUser and
 * loginByRefreshToken post to the OAuth endpoints through ApiRequest and report back through
 * ResponseCallback. Only clearUser and saveUser notify observers, and only saveUser updates
 * lastUpdateTime.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.SerializableStore;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;

import java.util.Map;
import java.util.Observable;

class UserManager extends Observable {

    private static final String OAUTH_URL = "https://m.api.example/openapiv2/oauth.html";
    /**
     * Each method that changes the user replaces this reference, except loadCachedUser, which
     * fills fields in place.
     */
    UserModel user;
    /**
     * Wall-clock milliseconds of the last saveUser call.
     */
    long lastUpdateTime;

    // Clean the user and dispatch the event
    void clearUser() {
        // The old model is cleared first, so any holder of that reference sees it emptied.
        if (user != null) {
            user.clear();
        }
        user = new UserModel();
        // Observable notifies only after setChanged, so this call must come before
        // notifyObservers.
        setChanged();
        notifyObservers(user);
    }

    void login(final Activity context, final ResponseCallback<UserModel> callback) {
        user = SerializableStore.load(UserModel.class);
        // Fall back to the user kept in the "device" preferences
        if (TextUtils.isEmpty(user.state)) {
            try {
                // A parse failure in loadCachedUser is caught here; fields assigned before the
                // failing line keep their values, and login still proceeds.
                loadCachedUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AccountFacade.loginWithModel(context, user, 1, callback);
    }

    void saveUser(UserModel newUser) {
        user = newUser;
        SerializableStore.save(newUser);
        // Dispatch the user changes event
        setChanged();
        notifyObservers(newUser);
        // Set after observers run, so an observer reading it sees the time of the previous update.
        lastUpdateTime = System.currentTimeMillis();
    }

    private void loadCachedUser() {
        PreferenceHelper preference = PreferenceHelper.openNamed("device");
        user.state = preference.getString("state", "");
        user.code = preference.getString("code", "");
        user.name = preference.getString("USER_NAME", "");
        user.nick = preference.getString("NICK", "");
        user.uid = preference.getString("UID", "");
        user.phone = preference.getString("bindedphone", "");
        user.server = preference.getString("SERVER_SERIAL", "");
        // Avatar and greeting are not read from preferences and start blank.
        user.avatar = "";
        user.accessToken = preference.getString("access_token", "");
        user.accountType = preference.getString("account_type", "");
        user.greeting = "";
        user.idChecked = Boolean.parseBoolean(preference.getString("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(preference.getString("id_checked_real", "false"));
        // Preferences hold these values as strings; missing keys fall back to defaults such as 0
        // for idcard_state and -1 for phone_bound, and a non-numeric value makes Integer.parseInt
        // throw.
        user.idCardState = Integer.parseInt(preference.getString("idcard_state", "0"));
        user.phoneBound = Integer.parseInt(preference.getString("phone_bound", "-1"));
        user.idCardEditable = Boolean.parseBoolean(preference.getString("idcard_editable", "false"));
    }

    // Refresh user
    public void refreshUser(final ResponseCallback<UserModel> callback) {
        // An invalid user fails at once with a FAILED result, and no request is sent.
        if (!user.isValid()) {
            callback.onResult(new Result<UserModel>(Result.FAILED));
            return;
        }

        final SdkCore manager = SdkCore.getInstance();
        // The refresh flag is added, and the state is taken from SdkCore's user rather than from
        // this.user.
        ApiRequest.post().setUrl(OAUTH_URL).addBodyParams(
                manager.getSavedPair()
                        .with("refresh", "1")
                        .with("state", manager.getUser().state)
        ).executeAsyncTyped(UserModel.class, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    // Only a successful refresh replaces and persists the user; the callback gets
                    // the result either way, and observers are not notified.
                    user = result.getData();
                    SerializableStore.save(user);
                }
                callback.onResult(result);
            }
        });
    }

    public void loadUser(final String state, final String uid,
                         final ResponseCallback<UserModel> callback) {
        // A cached valid user whose state and uid both match is returned without a request.
        if (null != user && user.isValid()
                && TextUtils.equals(state, user.state)
                && TextUtils.equals(uid, user.uid)) {
            callback.onResult(new Result<>(Result.SUCCESS, user));
            return;
        }

        // Reset the valid user
        user = new UserModel();
        user.uid = uid;
        user.state = state;

        fetchUserInfo(new ResponseCallback<UserModel>() {

            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    // Unlike in refreshUser, the fetched user is not persisted.
                    user = result.getData();
                }
                callback.onResult(result);
            }
        });
    }

    private void fetchUserInfo(final ResponseCallback<UserModel> callback) {
        final SdkCore manager = SdkCore.getInstance();
        ApiRequest.post().setUrl(OAUTH_URL).addBodyParams(
                manager.getSavedPair().with("state", manager.getUser().state))
                .executeAsyncTyped(UserModel.class, callback);
    }

    void loginByRefreshToken(String refresh, String sdkUid, String extra,
                             final ResponseCallback<LoginResponse> callback) {
        // Parameters start from the pair looked up for sdkUid, and the refresh token, the
        // login-source preference and the extra data are added to it.
        Map<String, String> params = SdkCore.getInstance().lookupPair(sdkUid);
        params.put("refresh_token", refresh);
        params.put("source", PreferenceHelper.readString("key_login_type", "4399"));
        params.put("cloud_ext", extra);

        ApiRequest.post().setUrl("https://m.api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params).executeAsyncTyped(LoginResponse.class, callback);
    }

    void updateUser(UserModel user) {
        // Persists without notifying observers or touching lastUpdateTime, unlike saveUser.
        this.user = user;
        SerializableStore.save(user);
    }
}
