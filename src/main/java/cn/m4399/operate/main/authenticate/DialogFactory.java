/*
 * Builds the authentication dialog for a parsed AuthConfig according to its mode, and defines the
 * LogicDialog subclasses that wire the main and other buttons to the step runners. In the step
 * callbacks, 50 or 54 usually ends the dialog through finish, which passes the code to the
 * caller's listener, and 55 is dropped silently. Any other code shows its message as a toast and
 * leaves the dialog open so the user can press again. AndDialog chains two steps, OrDialog offers
 * two alternatives, UnaryDialog runs one and AuditingDialog runs none.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

class DialogFactory {
    /**
     * Checks the modes in a fixed order; a mode outside the four constants falls through to the
     * missing-config dialog.
     */
    static BaseDialog createDialog(Activity activity, AuthConfig config, OperateErrorCallback listener) {
        if (config.mode == AuthConfig.MODE_AND) {
            return new AndDialog(activity, config, listener);
        }
        if (config.mode == AuthConfig.MODE_OR) {
            return new OrDialog(activity, config, listener);
        }
        if (config.mode == AuthConfig.MODE_UNARY) {
            return new UnaryDialog(activity, config, listener);
        }
        if (config.mode == AuthConfig.MODE_AUDITING) {
            return new AuditingDialog(activity, config, listener);
        }
        return createMissingConfigDialog(activity, listener);
    }

    /**
     * The error is reported on dismiss, so the listener receives 57 once the user closes the
     * message dialog, not when it is built.
     */
    private static BaseDialog createMissingConfigDialog(Activity activity, final OperateErrorCallback listener) {
        MessageDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder().setTitleRes(ResourceHelper2.getStringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onError(57, ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_auth_logic_miss_config")));
            }
        });

        return dialog;
    }

    /**
     * Runs no step: both the main button and the close button finish with 54 and the auditing
     * message. Closing therefore counts the same as confirming instead of the default 52 deny.
     */
    private static class AuditingDialog extends LogicDialog {
        public AuditingDialog(@NonNull Activity activity, AuthConfig config, OperateErrorCallback listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initData() {
            super.initData();

            setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResId(54, ResourceHelper2.getStringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }

        @Override
        protected void onDeny() {
            finishWithResId(54, ResourceHelper2.getStringId("m4399_ope_auth_logic_auditing"));
        }
    }

    // One step
    private static class UnaryDialog extends LogicDialog {
        public UnaryDialog(@NonNull Activity activity, AuthConfig config, OperateErrorCallback listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initData() {
            super.initData();

            setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mainButton must be non-null here; a null firstLink makes runFirstStep finish
                    // with 57.
                    runFirstStep(config.mainButton.firstLink, new OperateErrorCallback() {
                        @Override
                        public void onError(int code, @Nullable String message) {
                            Logger.verbose("///=== UnaryDialog AuthStep firstStep: %s, %s", code, message);
                            if (code == 50 || code == 54) {
                                UnaryDialog.this.finish(code, message);
                            } else if (code != 55) {
                                AppNavigator.showToastText(message);
                            }
                        }
                    });
                }
            });
        }
    }

    // Two steps in order
    private static class AndDialog extends LogicDialog {
        public AndDialog(@NonNull Activity activity, AuthConfig config, OperateErrorCallback listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initData() {
            super.initData();

            setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.mainButton.firstLink, new OperateErrorCallback() {
                        @Override
                        public void onError(int code, @Nullable String message) {
                            Logger.verbose("///=== AndDialog AuthStep useFirstStep: %s, %s", code, message);
                            // Only a successful first step (50) moves on to the second link of the
                            // same main button. The first step's handler stays cached, so a tap
                            // after a toast reruns that same handler.
                            if (code == 50) {
                                runSecondStep(config.mainButton.secondLink, new OperateErrorCallback() {
                                    @Override
                                    public void onError(int code, @Nullable String message) {
                                        Logger.verbose("///=== AndDialog AuthStep useSecondStep: %s, %s", code, message);
                                        if (code == 50 || code == 54) {
                                            AndDialog.this.finish(code, message);
                                        } else if (code != 55) {
                                            AppNavigator.showToastText(message);
                                        }
                                    }
                                });
                            } else if (code == 54) {
                                // A first step that answers 54 ends the dialog at once without
                                // running the second step.
                                AndDialog.this.finish(54, message);
                            } else if (code != 55) {
                                AppNavigator.showToastText(message);
                            }
                        }
                    });
                }
            });

        }
    }

    // Either the main button's link or the other link
    private static class OrDialog extends LogicDialog {
        public OrDialog(@NonNull Activity activity, AuthConfig config, OperateErrorCallback listener) {
            super(activity, config, listener);
        }

        /**
         * Both buttons use this same callback shape, so either alternative ending in 50 or 54
         * closes the dialog.
         */
        private OperateErrorCallback buildStepListener() {
            return new OperateErrorCallback() {
                @Override
                public void onError(int code, @Nullable String message) {
                    Logger.verbose("///=== OrDialog AuthStep: %s, %s", code, message);

                    if (code == 50 || code == 54) {
                        OrDialog.this.finish(code, message);
                    } else if (code != 55) {
                        AppNavigator.showToastText(message);
                    }
                }
            };
        }

        @Override
        protected void initData() {
            super.initData();

            setupOtherButton();

            setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.mainButton.firstLink, buildStepListener());
                }
            });
        }

        private void setupOtherButton() {
            // bindButton hides the other button when otherLink is null, so its click listener
            // below can only be reached when a link exists.
            bindButton(ResourceHelper2.getId("m4399_ope_auth_logic_other_btn"), config.otherLink);
            // margin-top: 4dp
            if (config.otherLink != null) {
                TextView view = findViewById(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // Adds 4dp above the main button only when both buttons are shown, and only if
                    // the layout params support margins.
                    mlp.topMargin = ResourceHelper2.dipToPx(4);
                    view.setLayoutParams(mlp);
                }
            }

            setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other link goes through runSecondStep, so its handler is cached in the
                    // secondStep slot. Otherwise the main button's cached handler could be reused
                    // for this link, or the reverse.
                    runSecondStep(config.otherLink.firstLink, buildStepListener());
                }
            });
        }
    }
}
