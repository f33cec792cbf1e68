/*
 * Gathers device, game, channel and user data into a JSON payload and wraps it into request
 * params. buildDeviceInfo opens a JSONStringer object, buildUidJson adds UID and closes it, and
 * buildParams puts the text under "device", or its encrypted form under "env" when useEnv is set.
 * init must run first, because it loads the channel, the udid, the model override and the game
 * version fields that the payload reads. The key_need_agree preference gates the fields beyond the
 * basic set, and also whether smDevice is initialised.
 */
package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.TimedCache;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.result.Params;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Provide device info.
 * Provide params with device info we can get.
 */
class DeviceProvider {
    @SuppressLint("SdCardPath")
    private static final String MODEL_FILE_PATH = "/mnt/sdcard/model.json";
    /**
     * These defaults come from DeviceInfo, and loadModelFile can replace both from the model file.
     */
    private String deviceModel = DeviceInfo.model;
    private String deviceModelVersion = DeviceInfo.osVersion;
    private String gameVersion = "";
    private long gameVersionCode = 0L;

    private String screenSize;

    private final NetworkTypeCache networkTypeCache = new NetworkTypeCache();
    private String userInfo;

    final AntiFraudInitializer smDevice = new AntiFraudInitializer();
    private final ChannelReader channel = new ChannelReader();
    private final UdidProvider udidProvider = new UdidProvider();
    private final DeviceUdid deviceIdProvider = new DeviceUdid();
    private final AesCipher envProvider = new AesCipher();
    /**
     * When true, buildParams and getEnvIdentifier send the payload encrypted by envProvider
     * instead of as plain JSON.
     */
    boolean useEnv;

    /**
     * Computed once and then cached, so later screen size changes are not picked up; the format is
     * width*height, e.g. 1080*1920.
     */
    private String getScreenResolution() {
        if (screenSize == null) {
            screenSize = ResourceHelper2.screenWidth() + "*" + ResourceHelper2.screenHeight();
        }
        return screenSize;
    }

    /**
     * Returns the stringer with the object still open, so callers must append any extra keys and
     * call endObject themselves, as buildUidJson does.
     */
    private JSONStringer buildDeviceInfo() throws JSONException {
        SdkCore ctrl = SdkCore.getInstance();
        OperateConfig gameConfig = OperateSdk4.getInstance().getAccountCallback();

        final JSONStringer objectBuilder = new JSONStringer().object()
                .key("DEVICE_IDENTIFIER").value(getDeviceIdentifier())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkCore.getVersion())
                .key("GAME_KEY").value(gameConfig == null ? "" : gameConfig.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(OperateSdk2.getAppContext().getPackageName())
                .key("RUNTIME").value(AppUtils.getBrand())
                .key("CANAL_IDENTIFIER").value(channel.getChannel())
                .key("UDID").value(udidProvider.getUdid())
                .key("DEBUG").value(gameConfig == null ? "" : String.valueOf(gameConfig.isDebugEnabled()))
                .key("VIP_INFO").value(ctrl.getUser() == null ? "" : ctrl.getUser().vipInfo)
                .key("TEAM").value(
                        ctrl.getLaunchInfo() == null || ctrl.getLaunchInfo().basic == null
                                ? ""
                                : String.valueOf(ctrl.getLaunchInfo().basic.team));
        // SERVER_SERIAL is added only for a non-empty server; a fresh UserModel holds "0", which
        // counts as non-empty.
        String server = ctrl.getUser() == null ? "" : ctrl.getUser().server;
        if (!TextUtils.isEmpty(server)) {
            objectBuilder.key("SERVER_SERIAL").value(server);
        }

        // While key_need_agree reads true, including when it was never written, the payload stops
        // at the basic keys above and gets no screen, model, network or smDevice data.
        if (PreferenceHelper.readBoolean("key_need_agree", true)) {
            return objectBuilder;
        }

        objectBuilder
                .key("SCREEN_RESOLUTION").value(this.getScreenResolution())
                .key("DEVICE_MODEL").value(this.deviceModel)
                .key("DEVICE_MODEL_VERSION").value(this.deviceModelVersion)
                .key("SYSTEM_VERSION").value(DeviceInfo.osVersion)
                .key("GAME_BOX_VERSION").value(AppUtils.getGameCenterVersionName())
                .key("NETWORK_TYPE").value(this.networkTypeCache.get());
        // When the game_mock_sm_key preference is set, its value replaces smDevice's id; the key
        // is left out when the chosen value is empty.
        String sm = PreferenceHelper.readString("game_mock_sm_key", this.smDevice.getDeviceId());
        if (!TextUtils.isEmpty(sm)) {
            objectBuilder.key("DEVICE_IDENTIFIER_SM").value(sm);
        }
        return objectBuilder;
    }

    /**
     * Puts exactly one entry: the encrypted text under env when useEnv is set and encrypt returns
     * non-null, otherwise the plain text under device, so an encryption failure falls back to
     * plain.
     */
    private Params<String, String> buildParams(String uid) {
        final Params<String, String> params = new Params<>();
        if (this.useEnv) {
            String sfa = this.envProvider.encrypt(uid);
            if (sfa != null) {
                params.put("env", sfa);
                return params;
            }
        }
        params.put("device", uid);
        return params;
    }

    /**
     * On a JSONException the payload becomes "{}" instead of failing the caller.
     */
    private String buildUidJson(String uid) {
        try {
            return this.buildDeviceInfo()
                    .key("UID").value(uid)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Takes an explicit uid, unlike getParams, which gets its payload from getUserInfo.
     */
    Params<String, String> buildParamsForUid(String uid) {
        return buildParams(buildUidJson(uid));
    }

    String getChannel() {
        return channel.getChannel();
    }

    String getUdid() {
        return udidProvider.getUdid();
    }

    String getDeviceIdentifier() {
        return deviceIdProvider.getUdid();
    }

    /**
     * A missing or unreadable file leaves the defaults, and CR, LF and tab characters are stripped
     * before parsing. The model keeps its old value when its key is absent, but the version
     * becomes empty, e.g. {"model":"X"} gives model X and version "".
     */
    void loadModelFile() {
        if (!FileUtils.isReadable(MODEL_FILE_PATH)) {
            return;
        }

        // 软件(游戏)可以在此文件中配置机型, 优先使用游戏设置
        // model：机型
        // version：系统版本
        final String data = FileUtils.readFile(MODEL_FILE_PATH);
        if (!TextUtils.isEmpty(data)) {
            try {
                final JSONObject json = new JSONObject(data.replaceAll("[\r\n\t]", ""));
                this.deviceModel = json.optString("model", this.deviceModel);
                this.deviceModelVersion = json.optString("version", "");
            } catch (JSONException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    String getDeviceModel() {
        return this.deviceModel;
    }

    /**
     * Returns "" when useEnv is off; otherwise it returns encrypt's result unchecked, unlike
     * buildParams.
     */
    String getEnvIdentifier() {
        return useEnv ? this.envProvider.encrypt(this.getUserInfo()) : "";
    }

    /**
     * Read only by getUserInfo, and only while the game config reports isForCloud.
     */
    void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    Params<String, String> getParams() {
        return this.buildParams(this.getUserInfo());
    }

    void saveUdid(String udid) {
        this.udidProvider.saveUdid(udid);
    }

    /**
     * Builds a closed object with only SDK and game keys: it has no device, udid or user fields
     * and is not gated by key_need_agree.
     */
    String buildSdkInfoJson() {
        OperateConfig gameConfig = OperateSdk4.getInstance().getAccountCallback();

        try {
            return new JSONStringer().object()
                    .key("SDK_VERSION").value(SdkCore.getVersion())
                    .key("GAME_KEY").value(gameConfig == null ? "" : gameConfig.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(OperateSdk2.getAppContext().getPackageName())
                    .key("RUNTIME").value(AppUtils.getBrand())
                    .key("CANAL_IDENTIFIER").value(channel.getChannel())
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * For cloud configs this prefers the stored userInfo; otherwise it builds a fresh payload with
     * the current user's uid, or "" when there is no user or uid.
     */
    String getUserInfo() {
        if (this.getGameConfig() != null && this.getGameConfig().isForCloud() && !TextUtils.isEmpty(this.userInfo)) {
            return this.userInfo;
        }

        UserModel currentUser = SdkCore.getInstance().getUser();
        String uid = currentUser != null && currentUser.uid != null
                ? currentUser.uid : "";
        return this.buildUidJson(uid);
    }

    void init() {
        // smDevice is initialised here only when key_need_agree is false.
        if (!PreferenceHelper.readBoolean("key_need_agree", true)) {
            this.smDevice.init();
        }

        // Channel and udid are loaded before the log line builds a payload. The udid may still be
        // empty here while it is being fetched from the service, which answers asynchronously.
        this.channel.loadChannel();
        this.udidProvider.loadLocalUdid();

        // This runs after the field defaults are set, so the file's model overrides DeviceInfo.
        this.loadModelFile();
        this.gameVersion = AppUtils.getChannelId();
        this.gameVersionCode = AppUtils.getProcessImportance();

        Logger.verbose("DeviceProvider had init: %s", this.getUserInfo());
    }

    OperateConfig getGameConfig() {
        return OperateSdk4.getInstance().getAccountCallback();
    }

    /**
     * Cache network state for 60 seconds.
     */
    static class NetworkTypeCache extends TimedCache<String> {

        public NetworkTypeCache() {
            super(60000L);
        }

        @Override
        protected String fetch() {
            return DeviceInfo.networkType();
        }
    }

}
