/*
 * Fetches upgrade information for the SDK from the check-upgrade endpoint, either synchronously
 * with fetchUpgradeInfo or asynchronously with requestUpgradeInfo. Both start from SdkCore's saved
 * parameter pair and add a versioncode field; only the synchronous form also sends the source MD5.
 * In each form the response code and message are copied onto an UpgradeModel, and a new empty
 * model is used when the request failed. In the asynchronous form, responses with other codes show
 * a retry dialog that sends the same request again.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;

class UpgradeChecker {
  // API of returning upgrading information of sdk itself.
  private static final String CHECK_UPGRADE_URL
      = "https://m.api.example/openapiv2/check-upgrade.html";

  /**
   * Checks updates of sdk itself.
   *
   * @return The result carrying the upgrade info.
   */
  static Result<UpgradeModel> fetchUpgradeInfo(final String gameBoxPkg,
                                               final String sourceMd5,
                                               final String localDir) {
    HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
    params.put("versioncode", String.valueOf(AppUtils.getProcessImportance()));
    params.put("md5File", sourceMd5);

    // execute returns the parsed response itself, so this call waits for the network round trip on
    // the calling thread.
    Result<UpgradeModel> result = ApiRequest.post()
        .setUrl(CHECK_UPGRADE_URL)
        .addBodyParams(params)
        .execute(UpgradeModel.class);

    // Success only, generate upgrade info.
    UpgradeModel upgrade;
    if (result.isSuccess()) {
      upgrade = result.getData();
      // Only a successful response gets the game box source dir, the MD5 sent above and local file
      // paths resolved under localDir.
      upgrade.setSourceDir(gameBoxPkg).setSourceMd5(sourceMd5).resolveLocalFiles(localDir);
    } else {
      upgrade = new UpgradeModel();
    }
    return new Result<>(result, upgrade.setCode(result.getCode()).setMessage(result.getMessage()));
  }

  /**
   * Shows the error dialog for checking updating.
   *
   * @param message  The reason why requesting upgrading info failed
   * @param callback Call back for checking updates
   */
  private void showCheckErrorDialog(final String message,
                                    final ResponseCallback<UpgradeModel> callback) {
    BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
        .setTitleRes(ResourceIds.resId("m4399_ope_upd_check_error"))
        .setPositiveButton(ResourceIds.resId("m4399_action_retry"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retrying passes the same callback on, so the caller hears back only once a
                // response with an accepted code arrives; each press starts one more request.
                requestUpgradeInfo(callback);
              }
            });
    // Shown on SdkCore's current activity, with the failure message taken from the response.
    new MessageDialog(SdkCore.getInstance().getActivity(), builder, message).show();
  }

  void requestUpgradeInfo(final ResponseCallback<UpgradeModel> callback) {
    HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
    params.put("versioncode", String.valueOf(AppUtils.getProcessImportance()));
    ApiRequest.post()
        .setUrl(CHECK_UPGRADE_URL)
        .addBodyParams(params)
        .executeAsyncTyped(UpgradeModel.class, new ResponseCallback<UpgradeModel>() {
          @Override
          public void onResult(final Result<UpgradeModel> result) {
            int code = result.getCode();
            // These three codes reach the callback whether or not the result is a success; a
            // failure among them still delivers an empty UpgradeModel that carries the response
            // code and message.
            if (code == 10501
                || code == 610
                || code == 200) {
              // Set response info to the result of upgrading info.
              UpgradeModel up;
              if (result.isSuccess()) {
                up = result.getData();
              } else {
                up = new UpgradeModel();
              }
              up.setFromResponse(result);
              callback.onResult(new Result<>(result, up));
            } else {
              // Failed. Tell user to try again.
              showCheckErrorDialog(result.getMessage(), callback);
            }
          }
        });
  }
}
