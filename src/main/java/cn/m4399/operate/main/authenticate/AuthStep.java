/*
 * Turns a config link's type into a handler that runs one verification step and reports its
 * outcome as a code through OperateErrorCallback.onError. The id-card handler opens
 * BindIdCardFragment and, when it returns, maps the user's validateState to a code. The phone
 * handler opens a web dialog whose page reports through a JavaScript bridge, and the code is
 * delivered when that dialog is dismissed. Each handler keeps a started flag so that a second
 * execute while its step is open is ignored.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.component.SupportDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkCore;

public class AuthStep {
    private static final String PHONE_TYPE = "phone";
    private static final String ID_CARD_TYPE = "idcard";

    /**
     * The match is exact and case-sensitive, and info.type must be non-null. Each call builds a
     * new handler, so started flags are per instance. Any other type returns null, so callers must
     * check.
     */
    static StepHandler createStep(AuthConfig.Link info) {
        String type = info.type;
        if (type.equals(PHONE_TYPE)) {
            return new StPhone();
        } else if (type.equals(ID_CARD_TYPE)) {
            return new IdCardStep();
        } else {
            return null;
        }
    }

    interface StepHandler {
        void execute(Activity activity, String state, OperateErrorCallback callback);
    }

    static class IdCardStep implements StepHandler {
        /**
         * Cleared only in the fragment's onResult, so if the fragment never reports back, this
         * instance keeps ignoring execute.
         */
        private boolean started;

        @Override
        public void execute(Activity activity, String state, final OperateErrorCallback callback) {
            // An already verified user gets code 50 without the fragment, and this check runs
            // before the started guard.
            if (SdkCore.getInstance().getUser().validateState == 1) {
                callback.onError(50, ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_passed")));
                return;
            }
            if (started) {
                Logger.debug("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;
            BindIdCardFragment.launchWithFlag(activity, true, OperateSdk4.getInstance().getAccountCallback().getOrientation(), ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_real_name_title")), state, false, new ResponseCallback<Void>() {
                // These defaults are overwritten by updateResultState, which only runs on a
                // successful result.
                private int resultCode = 51;
                private String resultMessage = "";

                // Maps the validateState read after the fragment returns: 1 gives 50 passed, 2
                // gives 57 rejected, 0 gives 51 with the rejected text, and any other value, e.g.
                // 3, gives 54 auditing.
                private void updateResultState() {
                    int validateState = SdkCore.getInstance().getUser().validateState;
                    Logger.verbose("***///=== map real name state: %d", validateState);
                    switch (validateState) {
                        case 1:
                            this.resultCode = 50;
                            this.resultMessage = ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_passed"));
                            return;
                        case 2:
                            this.resultCode = 57;
                            this.resultMessage = ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_rejected"));
                            return;
                        case 0:
                            this.resultCode = 51;
                            this.resultMessage = ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_rejected"));
                            return;
                        default:
                            this.resultCode = 54;
                            this.resultMessage = ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_auditing"));
                            return;
                    }
                }

                @Override
                public void onResult(Result<Void> r) {
                    Logger.verbose("///===/// Authentication after real name: %s", r);
                    if (r.isSuccess()) {
                        updateResultState();
                        callback.onError(this.resultCode, this.resultMessage);
                    } else if (r.isSpecialCode()) {
                        callback.onError(r.getCode(), r.getMessage());
                    } else {
                        callback.onError(55, ResourceIds.textOf(ResourceIds.idOf("m4399_ope_auth_logic_cancel")));
                    }
                    // The flag is cleared after the callback, so an execute made from inside that
                    // callback still sees started and is ignored.
                    IdCardStep.this.started = false;
                }
            });
        }
    }

    static class StPhone implements StepHandler {
        boolean started;

        @Override
        public void execute(Activity activity, String state, final OperateErrorCallback callback) {
            if (started) {
                Logger.debug("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;
            // The step's state is handed to SupportDialog as its url argument, with style 2.
            new PhoneBindDialog(this, activity, state, 2, new BaseDialog.DialogBuilder(), callback).show();
        }

        class PhoneBindDialog extends SupportDialog {
            private OperateErrorCallback callback;
            private StPhone owner;

            /**
             * 55 stays if the dialog closes without the page reporting. A page code other than 2
             * or -2 keeps whatever value is already here but still replaces the message.
             */
            int resultCode = 55;
            String resultMessage = "";

            PhoneBindDialog(StPhone owner,
                            Activity activity, String url, int style,
                            BaseDialog.DialogBuilder builder, OperateErrorCallback callback) {
                super(activity, url, style, builder);

                this.owner = owner;
                this.callback = callback;
            }

            /**
             * Clearing the owner's flag on every dismissal, including back or outside touches,
             * lets the next execute open a new dialog.
             */
            @Override
            public void dismiss() {
                super.dismiss();
                owner.started = false;
            }

            @Override
            protected void initData() {
                super.initData();

                // The page reaches onResult under the name bindPhoneCallback. Registering it in
                // initData makes it available before the page can call it.
                webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
                setOnDismissListener(new DismissListener(this));
            }

            @Keep
            class JsInterface {
                @JavascriptInterface
                public void onResult(int code, String message) {
                    Logger.verbose("///=== Authentication after phone: %d, %s", code, message);
                    // Every code except 1 ends the dialog with a result.
                    if (code != 1) {
                        // For example, page code 2 sets 50 and marks phoneBound as 2, and -2 sets
                        // 55; both close the dialog, which in turn reports through
                        // DismissListener.
                        if (code == 2) {
                            resultCode = 50;
                            SdkCore.getInstance().getUser().phoneBound = 2;
                        } else if (code == -2) {
                            resultCode = 55;
                        }
                        resultMessage = message;
                        dismiss();
                    }
                }
            }

            /**
             * The fields are read at dismissal time, so the callback fires once per dismissal with
             * whatever the page last set, or with the defaults.
             */
            class DismissListener implements DialogInterface.OnDismissListener {
                private final PhoneBindDialog dialog;

                DismissListener(PhoneBindDialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    this.dialog.callback.onError(resultCode, resultMessage);
                }
            }
        }
    }
}
