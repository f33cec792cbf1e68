/*
 * Guards every archive operation before it reaches ArchiveApi. Each call first reports a usage
 * event, then checks that init has run and that the user has both identity fields; save also
 * validates the archive. init creates the ArchiveApi once under a lock. Until then api is null,
 * which is why the other calls check init before touching it.
 */
package cn.m4399.operate.service.archive;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ErrorInfo;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.TextTriple;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ArchiveManager {
    private ArchiveApi api;
    private boolean inited;

    private void validateArchive(@Nullable ErrorInfo archive) throws IllegalArgumentException {
        if (null == archive) {
            throw new IllegalArgumentException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_archive_cannot_be_null")));
        }

        // Only title and data are required; the index in archive.code is sent as is.
        if (TextUtils.isEmpty(archive.message)) {
            throw new IllegalArgumentException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_archive_title_cannot_be_empty")));
        }
        if (TextUtils.isEmpty(archive.detail)) {
            throw new IllegalArgumentException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    /**
     * Produces {"cloud_archive_user_info":{"uid":first,"level":third}} for event reporting. A
     * JSONException is only printed, leaving an empty object rather than failing the operation.
     */
    @NonNull
    private String buildUserJson(@NonNull TextTriple user) {
        // Report userinfo.
        JSONObject reportParams = new JSONObject();
        try {
            reportParams.put("cloud_archive_user_info",
                    new JSONObject().put("uid", user.first).put("level", user.third));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reportParams.toString();
    }

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_not_inited")));
        }
    }

    private void checkLogin(@NonNull TextTriple user) throws IllegalStateException {
        // Both uid and state must be non-empty, since every service request carries both.
        if (TextUtils.isEmpty(user.first) || TextUtils.isEmpty(user.second)) {
            throw new IllegalStateException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_not_logged_in")));
        }
    }

    private void checkPublicKey(@Nullable String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    @NonNull
    public ErrorInfo fetchArchive(@NonNull TextTriple user, int index)
            throws IllegalStateException, GeneralSecurityException, ArchiveException, JSONException,
            IOException {
        // Reported before any check, so the event is sent even when the call then fails on init,
        // login or the request itself.
        ClickEventReporter.reportEvent(60, buildUserJson(user));
        checkInited();
        checkLogin(user);
        return api.fetchArchive(user, index);
    }

    @NonNull
    public List<ErrorInfo> listArchives(@NonNull TextTriple user)
            throws IllegalStateException, GeneralSecurityException, ArchiveException, JSONException,
            IOException {
        ClickEventReporter.reportEvent(58, buildUserJson(user));
        checkInited();
        checkLogin(user);
        return api.fetchArchiveList(user);
    }

    public void saveArchive(@NonNull TextTriple user, @NonNull ErrorInfo archive)
            throws IllegalStateException, IllegalArgumentException, GeneralSecurityException,
            ArchiveException, JSONException, IOException {
        ClickEventReporter.reportEvent(59, buildUserJson(user));
        checkInited();
        checkLogin(user);
        validateArchive(archive);

        api.uploadArchive(user, archive);
    }

    public void init(@NonNull String publicKey)
            throws IllegalStateException, IllegalArgumentException, GeneralSecurityException {
        // The lock makes the check and the assignment atomic, so two concurrent init calls cannot
        // both create an ArchiveApi; the second gets the already-init error.
        synchronized (this) {
            if (inited) {
                throw new IllegalStateException(
                        ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_already_init")));
            }
            // Checked after the already-init test, so an empty key leaves inited false and init
            // can be retried with a valid key.
            checkPublicKey(publicKey);

            // api is assigned before inited becomes true, and a constructor failure leaves inited
            // false.
            api = new ArchiveApi(publicKey);
            inited = true;
        }
    }

    public boolean isInited() {
        return inited;
    }
}
