package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;

/**
 * OperateSdk5's delegate for the game box: opens it and tells whether the "gamebox" module is on.
 */
public class GameBoxEntry {
    private static final GameBoxEntry INSTANCE = new GameBoxEntry();

    public static GameBoxEntry getInstance() {
        return INSTANCE;
    }

    public void launchGameBox(Activity activity) {
        new GameBoxLauncher().launchGameBox(activity);
    }

    public boolean isGameBoxEnabled() {
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        return launchInfo != null && launchInfo.gameBox != null && launchInfo.gameBox.switched;
    }
}
