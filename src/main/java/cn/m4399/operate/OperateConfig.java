/*
 * Holds game settings built through OperateConfigBuilder. The builder starts from defaults,
 * accepts only four orientation constants and copies every field into an OperateConfig on build().
 * Most getters return stored values, but getOrientation reads live state: portrait when forCloud
 * is set, else the requested orientation of SdkCore's current activity, else the configured value.
 * supportExcess is the only field not declared final, so code in this package can change it after
 * build.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkCore;

/**
 * 配置类
 */
public class OperateConfig {
    private final Context context;
    private final String gameKey;
    private final boolean debugEnabled;
    private final int orientation;
    /**
     * When true, getOrientation reports portrait no matter what orientation was configured.
     */
    private final boolean forCloud;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    private final int loginOrientation;
    private final boolean compatNotch;
    boolean supportExcess;

    public OperateConfig(OperateConfigBuilder builder) {
        this.context = builder.context;
        this.debugEnabled = builder.debugEnabled;
        this.orientation = builder.orientation;
        this.loginOrientation = builder.loginOrientation;
        this.supportExcess = builder.supportExcess;
        this.gameKey = builder.gameKey;
        this.forCloud = builder.forCloud;
        this.popLogoStyle = builder.popLogoStyle;
        this.popWinPosition = builder.popWinPosition;
        this.smEnable = builder.smEnable;
        this.checkEnable = builder.checkEnable;
        this.compatNotch = builder.compatNotch;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    /**
     * Maps ONE to FOUR onto codes 0 to 3. popLogoStyle must not be null here, because switching on
     * a null enum throws NullPointerException; the builder default is ONE.
     */
    public int getPopLogoStyleCode() {
        int style;
        switch (popLogoStyle) {
            case POPLOGOSTYLE_TWO:
                style = 1;
                break;
            case POPLOGOSTYLE_THREE:
                style = 2;
                break;
            case POPLOGOSTYLE_FOUR:
                style = 3;
                break;
            case POPLOGOSTYLE_ONE:
            default:
                style = 0;
        }

        return style;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    /**
     * Uses the live value from getOrientation. Values outside the four checked constants, such as
     * an activity's unspecified orientation, make both isPortrait and isLandscape false.
     */
    public boolean isPortrait() {
        int ori = getOrientation();
        return ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isLandscape() {
        int ori = getOrientation();
        return ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static class OperateConfigBuilder {
        Context context;
        String gameKey;
        boolean debugEnabled;
        int orientation;
        boolean smEnable;
        boolean checkEnable;
        /**
         * -1 means "not set", and getLoginOrientation then falls back to orientation.
         */
        int loginOrientation = -1;
        boolean compatNotch;
        boolean supportExcess;
        boolean forCloud;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;

        /**
         * Keeps the application context rather than the given one; a null argument leaves context
         * null.
         */
        public OperateConfigBuilder(Context mContext) {
            if (mContext != null) {
                this.context = mContext.getApplicationContext();
            }

            setDefaults();
        }

        private boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * Fields left out here keep Java defaults: gameKey is null, and forCloud and compatNotch
         * are false.
         */
        private void setDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            smEnable = true;
            checkEnable = true;
        }

        /**
         * @param orientation 取值范围为：
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE}、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT}，其他值忽略；未设置时使用屏幕方向
         */
        public OperateConfigBuilder withLoginOrientation(int orientation) {
            // Any other value is silently ignored, leaving the previous login orientation in
            // place.
            if (isValidOrientation(orientation)) {
                this.loginOrientation = orientation;
            }
            return this;
        }

        public OperateConfigBuilder withPopWinPosition(PopWinPosition position) {
            this.popWinPosition = position;
            return this;
        }

        /**
         * @param logoStyle 默认为 {@link PopLogoStyle#POPLOGOSTYLE_ONE}
         */
        public OperateConfigBuilder withPopLogoStyle(PopLogoStyle logoStyle) {
            this.popLogoStyle = logoStyle;
            return this;
        }

        public OperateConfigBuilder withGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public OperateConfigBuilder withCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public OperateConfigBuilder withSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        public OperateConfigBuilder withDebugEnabled(boolean showLog) {
            this.debugEnabled = showLog;
            return this;
        }

        /**
         * @param orientation 取值范围为：
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}（默认值）、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE}、
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT}，其他值忽略
         */
        public OperateConfigBuilder withOrientation(int orientation) {
            // An invalid value keeps the current orientation, which is landscape unless changed.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public OperateConfigBuilder withCheckEnable(boolean checkEnable) {
            this.checkEnable = checkEnable;
            return this;
        }

        /**
         * Forces orientation to portrait even when forCloud is false, so the order of calls
         * matters. For example, withForCloud(true) then withOrientation(LANDSCAPE) stores
         * landscape, yet getOrientation still reports portrait because forCloud is checked first.
         */
        public OperateConfigBuilder withForCloud(boolean forCloud) {
            this.forCloud = forCloud;
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return this;
        }

        public OperateConfigBuilder withSmEnable(boolean smEnable) {
            this.smEnable = smEnable;
            return this;
        }
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * Ends the SDK's broadcast actions (secondary dialogs, authentication dialogs), so that they
     * stay apart per game.
     */
    public String getSuffix() {
        // Returns gameKey unchanged, so it is null if withGameKey was never called.
        return gameKey;
    }

    public String getIdentifier() {
        return getSuffix();
    }

    public Context getContext() {
        return context;
    }

    public int getLoginOrientation() {
        // Falls back to the stored orientation, not to getOrientation. With loginOrientation left
        // at -1 and the default landscape, this returns landscape even while the current activity
        // requests portrait.
        return loginOrientation == -1 ? orientation : loginOrientation;
    }

    public int getOrientation() {
        Activity activity = SdkCore.getInstance().getActivity();
        // Priority is forCloud first, then the orientation the current activity requests, then the
        // configured orientation when SdkCore has no activity.
        return isForCloud()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : activity == null
                ? orientation
                : activity.getRequestedOrientation();
    }

    public boolean isSmEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    @Override
    @NonNull
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }
}
