/*
 * Posts a face verification request and turns the reply into a PopupConfig for the caller. The
 * request body starts from the SDK's saved pair map and adds the user's state, the key and the
 * type, and the reply arrives on an asynchronous callback. The PopupConfig is seeded with the code
 * and message of the Status named by key, then filled from the response data on success. On
 * failure the caller's callback is not invoked, and a warning dialog whose button exits the app is
 * shown instead. In both cases the dialog passed in is dismissed after the reply.
 */
package cn.m4399.operate.faceverify;

import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

public class FaceVerify {
    private static final String FACE_DETECT_URL = "https://api.example/openapiv2/faceDetect-index.html";

    /**
     * Places in the flow a check can start from; each constant carries a lowercase string equal to
     * its own name.
     */
    public enum EntryPoint {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String value;

        EntryPoint(String value) {
            this.value = value;
        }
    }

    /**
     * Verification outcomes; getCode gives 0 to 3 in declaration order and getMessage reads a
     * localized string resource. FaceVerifyDialog compares these codes with PopupConfig.iconType
     * to choose its status image.
     */
    public enum Status {

        maintain("maintain") {
            @Override
            public String getMessage() {
                return ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getCode() {
                return 0;
            }
        },

        // 认证成功
        success("success") {
            @Override
            public String getMessage() {
                return ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_fv_status_success"));
            }

            @Override
            public int getCode() {
                return 1;
            }
        },

        // 认证失败
        fail("fail") {
            @Override
            public String getMessage() {
                return ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getCode() {
                return 2;
            }
        },

        // 达到次数上限
        limit("limit") {
            @Override
            public String getMessage() {
                return ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        final String value;

        Status(String value) {
            this.value = value;
        }

        public abstract String getMessage();

        public abstract int getCode();
    }

    /**
     * key must be the exact name of a Status constant (maintain, success, fail or limit), because
     * Status.valueOf(key) throws IllegalArgumentException for any other string, inside the
     * response callback.
     */
    public static void requestFaceVerify(DialogInterface dialog, String key, String type,
                                         final ResponseCallback<PopupConfig> callback) {
        Map<String, String> map = SdkCore.getInstance().getSavedPair();
        map.put("state", SdkCore.getInstance().getUser().state);
        map.put("key", key);
        map.put("type", type);
        ApiRequest.post()
                .setUrl(FACE_DETECT_URL)
                .addBodyParams(map)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Example: key "fail" yields code 2 and the fail message, which stay in
                        // the model unless parse changes them.
                        PopupConfig model = new PopupConfig(Status.valueOf(key).getCode(), Status.valueOf(key).getMessage());
                        if (result.isSuccess()) {
                            model.parse(result.getData().getData());
                            callback.onResult(new Result<>(Result.SUCCESS, model));
                        } else {
                            new MessageDialog(SdkCore.getInstance().getActivity(), new DialogBuilder()
                                    .setTitleRes(ResourceHelper2.stringId("m4399_ope_warning"))
                                    .setPositiveButton(ResourceHelper2.stringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppUtils.exitApp(SdkCore.getInstance().getActivity());
                                        }
                                    }), ResourceHelper2.stringId("m4399_ope_anti_error")).show();
                        }
                        // Runs after either branch, so the calling dialog closes whether the
                        // request succeeded or not; a null dialog is allowed.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

}
