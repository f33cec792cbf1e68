/*
 * Gives cloud archive access tied to the SDK's current user. Each instance captures uid, state and
 * level in a TextTriple when it is created and passes that to ApiCloudArchive for fetch, save and
 * list calls. switchUser initialises the shared archive with an app key. Whenever the archive
 * reports a user change, it replaces the stored instance and passes the old and new instances to
 * the callback.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.archive.ApiCloudArchive;

import java.util.List;

public class UserArchive {
    /**
     * One ApiCloudArchive is shared by every instance, and isEnabled reports its init state.
     */
    private static final ApiCloudArchive archive = new ApiCloudArchive();
    private static UserArchive instance;
    private final TextTriple userInfo;

    private UserArchive() {
        UserModel user = SdkCore.getInstance().getUser();
        // The user is captured once here, so an instance keeps serving the user it was created for
        // after the SDK user changes.
        userInfo = new TextTriple(user.uid, user.state, user.level);
    }

    public static void switchUser(@NonNull String appKey, @Nullable ChangeCallback callback) {
        // The same callback serves as success listener, failure listener and change receiver; a
        // null callback is passed through as is.
        archive.init(appKey, callback, callback, new ApiCloudArchive.OnUserChangedListener() {
            @Override
            public void onUserChanged() {
                UserArchive old = instance;
                // instance becomes null when OperateSdk4 is not initialized, so onChanged can
                // receive null as the updated value.
                instance = UserArchive.createIfEnabled();
                if (callback != null) {
                    callback.onChanged(old, instance);
                }
            }
        });
    }

    @Nullable
    private static UserArchive createIfEnabled() {
        return OperateSdk4.getInstance().isInitialized() ? new UserArchive() : null;
    }

    @NonNull
    public static UserArchive getInstance() {
        // An instance built here is not stored, so while none is held, each call builds a new one
        // from the current user.
        return instance != null ? instance : new UserArchive();
    }

    public static boolean isEnabled() {
        return archive.isInited();
    }

    public void fetchArchive(int archiveId, @Nullable ItemCallback callback) {
        // callback is passed both as the success listener and as the failure listener.
        archive.getArchive(userInfo, archiveId, callback, callback);
    }

    public void updateArchive(@NonNull ErrorInfo data, @Nullable NoDataCallback callback) {
        archive.saveArchive(userInfo, data, callback, callback);
    }

    public void listArchives(@Nullable ListCallback callback) {
        archive.listArchives(userInfo, callback, callback);
    }

    public interface NoDataCallback extends ApiCloudArchive.OnSuccessNoDataListener,
            ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess();

        @Override
        void onFailure(int data, @NonNull String errorMsg);
    }

    public interface ChangeCallback extends ApiCloudArchive.OnSuccessNoDataListener,
            ApiCloudArchive.OnFailureListener {
        void onChanged(@Nullable UserArchive old, @Nullable UserArchive updated);

        @Override
        void onFailure(int data, @NonNull String errorMsg);

        @Override
        void onSuccess();
    }

    public interface ListCallback extends ApiCloudArchive.OnSuccessHaveDataListener<List<ErrorInfo>>,
            ApiCloudArchive.OnFailureListener {
        void onListLoaded(@NonNull List<ErrorInfo> archives);

        @Override
        void onFailure(int code, @NonNull String message);
    }

    public interface ItemCallback extends ApiCloudArchive.OnSuccessHaveDataListener<ErrorInfo>,
            ApiCloudArchive.OnFailureListener {
        void onItemLoaded(@NonNull ErrorInfo data);

        @Override
        void onFailure(int code, @NonNull String message);
    }
}
