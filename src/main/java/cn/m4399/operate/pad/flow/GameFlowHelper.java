/*
 * Holds the shared static state for the pad verification flow and builds the intents it sends to
 * the game center app. saveGamePackage must run before startVerify: isLoggedIn returns false while
 * gamePackage is null, and the caller then gets success at once. startVerify parks the caller's
 * callback in pendingCallback and opens PadVerifyFragment. That fragment later reads the callback,
 * gamePackage, and the state and request constants declared here.
 */
package cn.m4399.operate.pad.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.provider.SdkCore;

public class GameFlowHelper {
	/**
	 * Set by startVerify and completed by the verify fragment only when verification passes; it
	 * holds one caller at a time.
	 */
	static ResponseCallback<Void> pendingCallback;

	static String gamePackage;
	/**
	 * Step states kept in slot 3 of each step row; 0, which has no name here, means the step is
	 * done.
	 */
	static final int STATE_HIDDEN = -1;
	static final int STATE_FAILED = 3;
	static final int STATE_PENDING = 2;

	static final String MIN_ORIENTATION_VERSION = "6.3.0.37";

	static final String MIN_GAME_BOX_VERSION = "3.8.1";

	/**
	 * Request code that onActivityResult uses to recognise the purchase-check reply.
	 */
	static final int REQUEST_CHECK_PAID = 2;
	/**
	 * STATE_REFRESH and STATE_NEED_LOGIN are compared against the purchase check's result code,
	 * not against step states.
	 */
	static final int STATE_REFRESH = 4;
	static final int STATE_NEED_LOGIN = 1;

	// The current package.
	public static void saveGamePackage(Activity game) {
		// Prefers a package name stored under this preference key and falls back to the activity's
		// own package.
		gamePackage = PreferenceHelper.readString("game_package_name_key", game.getPackageName());
	}

	/**
	 * Start verify procedure when it is enabled and the package is known;
	 * otherwise report success right away.
	 */
	public static void startVerify(Activity activity, ResponseCallback<Void> callback) {
		// The gate is gamePackage being set plus the launch info's fufei.switched flag.
		if (isLoggedIn()) {
			pendingCallback = callback;
			AbsActivity.builder(activity, OperateActivity.class)
					.setEntryFragment(PadVerifyFragment.class).start();
		} else {
			callback.onResult(Result.SUCCESS);
		}
	}

	static void openGameDetail(Context context) {
		Intent intent = new Intent();
		// Opens the game's detail page in the game center through the m4399 scheme URI built from
		// gamePackage.
		intent.setData(Uri.parse(
				"m4399://gameDetail?package=" + gamePackage));
		context.startActivity(intent);
	}

	static void checkGamePaid(Fragment fragment) {
		Intent intent = new Intent();
		intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
		intent.putExtra("game_package", gamePackage);
		// Adds the orientation extra only when the game is landscape and the installed game center
		// version is at least MIN_ORIENTATION_VERSION by string comparison.
		if (!OperateSdk4.getInstance().getAccountCallback().isPortrait() && AppUtils.fetchGameCenterVersionName().compareTo(MIN_ORIENTATION_VERSION) >= 0) {
			intent.putExtra("orientation", 0);
		}
		fragment.startActivityForResult(intent, REQUEST_CHECK_PAID);
	}

	public static boolean isLoggedIn() {
		return gamePackage != null
				&& SdkCore.getInstance().getLaunchInfo().fufei.switched;
	}

	static void openLogin(Context context) {
		// Routes the game center app to its login page, tagged as coming from pay_sdk.
		Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
		intent.putExtra("intent.from", "pay_sdk");
		intent.putExtra("routerUrl", "login");
		context.startActivity(intent);
	}
}
