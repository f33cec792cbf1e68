/*
 * Opens the download flow for the game-center app using a GameBoxConfig kept in a static field
 * shared by every instance. updateConfig replaces that config, resolveRedirect can later rewrite
 * its download URL on a background thread, and each launch overload returns early while no config
 * has been set. A launch looks up the download task for the configured URL, tags it with the fixed
 * package name and hands off to showDownload, which picks between a toast, an install attempt and
 * the download dialog.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.HttpMethod;

public class GameCenterLauncher {
    private static GameBoxConfig config;

    private void showDownload(
            final Activity activity,
            final DownloadTask2 task,
            String tips,
            final boolean landscape,
            final String eventKey) {
        // Writes the caller's tips into the shared config, so any later dialog reading
        // downloadInfo sees this text until it is overwritten.
        config.downloadInfo.tips = tips;
        new DownloadHandler() {
            @Override
            protected void showStatusToast(DownloadTask2 task2) {
                // Status is read from the task registered for this URL, not from the object passed
                // in.
                DownloadTask2 task1 = DownloadHandler.getTask(task2.getUrl());
                int status = task1.resolveStatus(landscape);

                // Show toast by download status, dialog if necessary.
                String toast;
                switch (status) {
                    case 2:
                        toast = ResourceIds.textOf("m4399_download_toast_running");
                        break;
                    case 8:
                        // Under status 8, a missing file falls back to the dialog instead of an
                        // install attempt.
                        if (!new File(task2.getFilePath()).exists()) {
                            new DownloadDialog(activity, task2, landscape, eventKey).show();
                            return;
                        }
                        boolean installed = AppUtils.installApkFromPath(task2.getFilePath());
                        // Example: installApkFromPath returning false shows the open-file toast
                        // instead of the success toast.
                        toast = ResourceIds.textOf(installed ? "m4399_download_toast_success"
                                : "m4399_download_toast_open_file");
                        break;
                    default:
                        new DownloadDialog(activity, task2, landscape, eventKey).show();
                        return;
                }
                AppNavigator.showToastText(toast);
            }
        }.startDownload(task.getUrl());
    }

    public static GameBoxConfig getConfig() {
        return config;
    }

    /**
     * Reads config directly, so updateConfig must have run first; an empty download URL skips the
     * lookup.
     */
    public void resolveRedirect() {
        if (!TextUtils.isEmpty(config.downloadUrl)) {
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    config.downloadUrl);
        }
    }

    public void launch(final Activity activity,
                       String tips,
                       final boolean landscape,
                       final String eventKey) {
        if (config == null) return;
        DownloadTask2 task = DownloadHandler.getTask(config.downloadUrl);
        task.setPkgName("com.m4399.gamecenter");
        showDownload(activity, task, tips, landscape, eventKey);
    }

    public void launch(final Activity activity,
                       String tips,
                       final boolean landscape,
                       final int tag) {
        if (config == null) return;

        final String eventKey = new EventKeyBuilder().addPart(ResourceIds.nameOf(tag)).build();
        DownloadTask2 task = DownloadHandler.getTask(config.downloadUrl);
        task.setPkgName("com.m4399.gamecenter");
        showDownload(activity, task, tips, landscape, eventKey);
    }

    /**
     * Uses the config's downMsgAsk text as the dialog tips and an event key built from the tag's
     * resource name.
     */
    public void launch(Activity activity,
                       boolean landscape,
                       int tag) {
        if (config == null) return;
        String eventKey = new EventKeyBuilder().addPart(ResourceIds.nameOf(tag)).build();
        launch(activity, config.downMsgAsk, landscape, eventKey);
    }

    public void updateConfig(JSONObject json) {
        // A null JSON keeps the current config; otherwise a fresh object is parsed, so fields
        // missing from the new JSON do not carry over.
        if (json == null) return;

        config = new GameBoxConfig();
        config.parse(json);
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolver extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection connection = HttpMethod.HEAD
                        .openConnection(ApiRequest.head().setUrl(params[0]));
                // Redirects are not followed, so the Location header of the first response is
                // read; when there is none, the original URL is kept.
                connection.setInstanceFollowRedirects(false);
                String url = connection.getHeaderField("Location");
                if (TextUtils.isEmpty(url)) {
                    url = params[0];
                }

                params[0] = url;
                return url;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // A failed lookup keeps the current url.
            if (TextUtils.isEmpty(s)) return;
            // Prepend a scheme when the resolved url has none.
            if (!s.startsWith("http://") && !s.startsWith("https://")) {
                s = "https://" + s;
            }

            config.downloadUrl = s;
        }
    }
}
