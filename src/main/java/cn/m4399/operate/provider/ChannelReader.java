/*
 * Resolves a distribution channel id once and keeps it in preferences. loadChannel returns early
 * when a value is already saved, then tries the manifest meta-data, and only when that is empty
 * starts a background scan of the installed package's zip entries, whose result is written back on
 * the main thread. getChannel reads the saved value; an empty string means nothing has been stored
 * yet.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelReader {
    /**
     * Static, so it is shared by every instance in the process, and it is set before the task
     * launches. Later loadChannel calls therefore never start a second scan, even when the first
     * scan stored an empty channel.
     */
    protected static boolean scanStarted = false;

    private static final String CHANNEL_ID_KEY = "FTNN_CHANNEL_ID";
    private static final String CHANNEL_KEY = "CANAL_IDENTIFIER";

    void loadChannel() {
        // The channel is kept in preferences, no need to parse it again once saved.
        if (!TextUtils.isEmpty(getChannel())) {
            return;
        }

        String state = readManifestChannel();
        if (!TextUtils.isEmpty(state)) {
            PreferenceHelper.writeString(CHANNEL_KEY, state);
        } else if (!scanStarted) {
            scanStarted = true;
            // THREAD_POOL_EXECUTOR runs the scan in parallel, instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            new ApkChannelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // 说明: 静态读取渠道 ID, 若 AndroidManifest.xml 不含渠道，则返回空
    private String readManifestChannel() {
        Context context = OperateSdk2.getAppContext();
        String state = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null
                    && appInfo.metaData.containsKey(CHANNEL_ID_KEY)) {
                // String.valueOf turns any meta-data type into text, so a value that the manifest
                // parsed as a number is stored as its decimal string.
                state = String
                        .valueOf(appInfo.metaData.get(CHANNEL_ID_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return state;
    }

    // 说明: 获取当前保存的渠道 ID，为空则表示尚未保存
    String getChannel() {
        return PreferenceHelper.readString(CHANNEL_KEY, "");
    }

    // 根据 zip 包中渠道文件路径读取
    private static class ApkChannelTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String channelId = "";
            ZipFile sourceZipFile;
            try {
                ApplicationInfo applicationInfo = AppUtils.getCurrentApplicationInfo();
                if (applicationInfo != null) {
                    sourceZipFile = new ZipFile(applicationInfo.sourceDir);
                    Enumeration<?> enumeration = sourceZipFile.entries();
                    while (enumeration.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) enumeration.nextElement();
                        String name = entry.getName();
                        // Only the first directory entry of size zero whose name contains the
                        // asset marker is used. For a name ending in "_abc/" whose only '_' is
                        // that one, the text between the first '_' and the last '/' gives "abc".
                        if (entry.isDirectory() && entry.getSize() == 0
                                && name.contains("assets/m4399")) {
                            channelId = name.substring(name.indexOf('_') + 1,
                                    name.lastIndexOf("/"));
                            break;
                        }
                    }
                    sourceZipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return channelId;
        }

        @Override
        protected void onPostExecute(String channelId) {
            super.onPostExecute(channelId);
            // Runs on the main thread. An empty scan result is stored too, and getChannel still
            // reports it as unsaved.
            PreferenceHelper.writeString(CHANNEL_KEY, channelId);
        }
    }
}
