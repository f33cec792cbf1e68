/*
 * Translucent web page that exposes two JavaScript bridges and records in realNameUpdated whether
 * the page reported an identity or guardian update or asked to close. When the fragment is
 * destroyed with that flag set, it requests a fresh login and runs the anti-cheat user check on
 * the result. After a valid check it closes secondary dialogs by broadcast, logs out all accounts
 * if the check succeeded, and resets the anti-cheat state.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.anti.SecondaryDialog;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends BaseTranslucentPage {
  private boolean realNameUpdated;

  private void refreshUserInfo() {
    SdkCore.getInstance().requestLogin(new ResponseCallback<UserModel>() {
      @Override
      public void onResult(Result<UserModel> result) {
        if (result.isSuccess()) {
          SdkCore.getInstance().getAntiCheat().checkUser(result.getData(), false, true,
              new ResponseCallback<PopupConfig2>() {
                @Override
                public void onResult(Result<PopupConfig2> result) {
                  // An invalid session only shows the message; the broadcast, logout and reset are
                  // skipped.
                  if (AccountStatusChecks.isSessionInvalid(result)) {
                    // Session has been expired. Display the message of the invalid session.
                    AppNavigator.showToastText(result.getMessage());
                  } else {
                    Intent intent = new Intent(SecondaryDialog.CLOSE_ACTION);
                    // The callback can arrive after the fragment has left its activity, so the
                    // broadcast is sent only while one is attached.
                    if (getActivity() != null) {
                      getActivity().sendBroadcast(intent);
                    }
                    if (AccountStatusChecks.isSuccess(result)) {
                      AccountStatusChecks.logoutAll();
                    }

                    SdkCore.getInstance().getAntiCheat().reset();
                  }
                }
              });
        } else {
          AppNavigator.showToastText(result.getMessage());
        }
      }
    });

    // Runs right after the login request is issued, without waiting for its callbacks.
    if (SdkCore.getInstance().getInitCallback() != null) {
      SdkCore.getInstance().getInitCallback().onResult(Result.SUCCESS);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // The js's additional bridge
    webView.addJsInterface(new ForeignJsInterface(), "android");
    // Registered before the base class's view setup runs; the fragment itself is the object behind
    // the AppBridge name.
    webView.addJsInterface(this, "AppBridge");

    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    if (realNameUpdated) {
      refreshUserInfo();
    }
    super.onDestroy();
  }

  @Keep @JavascriptInterface
  public void send(String args) {
    try {
      JSONObject parser = new JSONObject(args);
      // A missing name becomes the empty string, which matches none of the actions. Malformed JSON
      // is printed and otherwise ignored.
      String action = parser.optString("name", "");
      if ("sec:abroad/realname/success".equals(action)    // 海外
          || "sec:guardian/updated".equals(action)) {     // 监护人
        realNameUpdated = true;
      } else if ("sec:realname/updated".equals(action)) { // 国内
        realNameUpdated = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Keep
  private class ForeignJsInterface {
    @JavascriptInterface
    public String device() {
      return SdkCore.getInstance().getDeviceInfo();
    }

    @JavascriptInterface
    public void finishActivity(String success) {
      // The success argument is not read: any call sets the flag and then closes the page.
      realNameUpdated = true;
      finishActivity2();
    }
  }
}
