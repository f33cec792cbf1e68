package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.UserInfo;

import com.pi.jsvm.IApiContext;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.plugin__4399.SpecialCall;
import com.pi.plugin_manager.AdManager;
import com.pi.plugin_manager.InitManager;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

/**
 * The example game: the host's part of the SDK. On create it sets the SDK up through OperateSdk4
 * (or, started with {@link #EXTRA_PLUGIN}, does the plug-in host's part), and it offers one button
 * per facade call; every callback is printed through {@link Example#print}.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_PLUGIN = "plugin";
    public static final String GAME_KEY = "100000";

    /** The facade calls, one button each; {@link #call} makes them. */
    public static final String[] CALLS = {"initWithConfig", "exit", "attachUserCallback", "clearCache", "logout",
            "getCurrentUser", "isInitialized", "getSdkVersion", "setServer3", "pay", "showWithParamsAndCallback",
            "checkUpdate", "submitData", "uploadData", "showPanel", "showPanelByType", "showPanelWithMessage",
            "onStart", "onPause", "onResume", "onCreate", "onStop", "onDestroy", "onNewIntent", "releaseActivity",
            "attachErrorCallback", "attachCallback", "showNotice", "showWithParams", "createView", "release",
            "special"};

    private final OperateSdk4 sdk = OperateSdk4.getInstance();
    private AccountInfo upgrade;
    private View couponView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (final String name : CALLS) {
            Button button = new Button(this);
            button.setText(name);
            button.setTag(name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    call(name);
                }
            });
            buttons.addView(button);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);
        if (getIntent().getBooleanExtra(EXTRA_PLUGIN, false)) {
            // The plug-in host: runs the init plug-ins, then asks the ad manager for a splash ad.
            new InitManager();
            new AdManager(new IApiContext() {
                @Override
                public Activity getActivity() {
                    return ExampleActivity.this;
                }
            }).load(print("ad"), SdkPlatform.FUNCTION_AD_SPLASH);
            return;
        }
        OperateConfig config = new OperateConfig.OperateConfigBuilder(this)
                .withGameKey(GAME_KEY)
                .withOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .withDebugEnabled(true)
                .build();
        sdk.setAccountCallback(config);
        sdk.openAccountCenter(this, new OperateSdk4.AccountListener() {
            @Override
            public void onLogin(boolean result) {
                Example.print("callback onLogin " + result);
            }

            @Override
            public void onLoginUser(boolean result, UserInfo user) {
                Example.print("callback onLoginUser " + result + " " + describe(user));
            }

            @Override
            public void onLogout(boolean result, UserInfo user) {
                Example.print("callback onLogout " + result + " " + describe(user));
            }
        });
    }

    /** Makes one facade call; args are the call's own, as text. */
    public void call(String name, String... args) {
        switch (name) {
            case "initWithConfig":
                sdk.initWithConfig(this, sdk.getAccountCallback(), error(name));
                break;
            case "exit":
                sdk.exit(this, user(name));
                break;
            case "attachUserCallback":
                sdk.attachUserCallback(this, user(name));
                break;
            case "clearCache":
                sdk.clearCache();
                break;
            case "logout":
                sdk.logout(this, new OperateSdk4.BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        Example.print("callback logout " + result);
                    }
                });
                break;
            case "getCurrentUser":
                Example.print("getCurrentUser " + describe(sdk.getCurrentUser()));
                break;
            case "isInitialized":
                Example.print("isInitialized " + sdk.isInitialized());
                break;
            case "getSdkVersion":
                Example.print("getSdkVersion " + OperateSdk4.getSdkVersion());
                break;
            case "setServer3":
                sdk.setServer3(arg(args, 0, "1"));
                break;
            case "pay":
                sdk.pay(this, Integer.parseInt(arg(args, 1, "0")), arg(args, 2, "60元宝"), arg(args, 0, "6"), pay(name));
                break;
            case "showWithParamsAndCallback":
                sdk.showWithParamsAndCallback(this, params(args), pay(name));
                break;
            case "checkUpdate":
                sdk.checkUpdate(this, new Printing<AccountInfo>(name) {
                    @Override
                    public void onResult(int state, String message, AccountInfo data) {
                        upgrade = data;
                        super.onResult(state, message, data);
                    }
                });
                break;
            case "submitData":
                sdk.submitData(upgrade, new Printing<Void>(name));
                break;
            case "uploadData":
                sdk.uploadData(upgrade, new Printing<Void>(name));
                break;
            case "showPanel":
                sdk.showPanel(this);
                break;
            case "showPanelByType":
                sdk.showPanelByType(this, Integer.parseInt(arg(args, 0, "0")));
                break;
            case "showPanelWithMessage":
                sdk.showPanelWithMessage(this, Integer.parseInt(arg(args, 0, "0")), arg(args, 1, ""));
                break;
            case "onStart":
                sdk.onStart(this);
                break;
            case "onPause":
                sdk.onPause(this);
                break;
            case "onResume":
                sdk.onResume(this);
                break;
            case "onCreate":
                sdk.onCreate(this);
                break;
            case "onStop":
                sdk.onStop(this);
                break;
            case "onDestroy":
                sdk.onDestroy(this);
                break;
            case "onNewIntent":
                sdk.onNewIntent(this);
                break;
            case "releaseActivity":
                sdk.releaseActivity(this);
                break;
            case "attachErrorCallback":
                sdk.attachErrorCallback(this, error(name));
                break;
            case "attachCallback":
                sdk.attachCallback(this, error(name));
                break;
            case "showNotice":
                sdk.showNotice(error(name));
                break;
            case "showWithParams":
                sdk.showWithParams(this, params(args));
                break;
            case "createView":
                couponView = sdk.createView(this, arg(args, 0, "portrait"), error(name), error(name + "2"));
                Example.print("createView " + (couponView == null ? null : couponView.getClass().getSimpleName()));
                if (couponView != null) {
                    setContentView(couponView);
                }
                break;
            case "release":
                sdk.release();
                break;
            case "special":
                // The plug-in host's special call, e.g. antiAddiction.
                new SpecialCall().call(print(name), arg(args, 0, "antiAddiction"), null);
                break;
            default:
                throw new IllegalArgumentException("no facade call " + name);
        }
    }

    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }

    /** key=value arguments. */
    private static Map<String, String> params(String[] args) {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, Math.max(eq, 0)), arg.substring(eq + 1));
        }
        return params;
    }

    static String describe(UserInfo user) {
        return user == null ? "null" : "uid=" + user.getUid() + " name=" + user.getName() + " state=" + user.getState();
    }

    private static OperateErrorCallback error(final String name) {
        return new OperateErrorCallback() {
            @Override
            public void onError(int type, String errorMessage) {
                Example.print("callback " + name + " " + type + " " + errorMessage);
            }
        };
    }

    private static OperateSdk4.UserCallback user(final String name) {
        return new OperateSdk4.UserCallback() {
            @Override
            public void onResult(boolean result, int status, UserInfo userInfo) {
                Example.print("callback " + name + " " + result + " " + status + " " + describe(userInfo));
            }
        };
    }

    private static OperateSdk4.ResultCallback pay(final String name) {
        return new OperateSdk4.ResultCallback() {
            @Override
            public void onResult(boolean result, int orderType, String msg) {
                Example.print("callback " + name + " " + result + " " + orderType + " " + msg);
            }
        };
    }

    private static PiCallback<Object> print(final String name) {
        return new PiCallback<Object>() {
            @Override
            public void on(PiResult<Object> result) {
                Example.print("callback " + name + " " + result.code + " " + result.msg);
            }
        };
    }

    private static class Printing<T> extends ActionCallback<T> {
        private final String name;

        Printing(String name) {
            this.name = name;
        }

        @Override
        public void onResult(int state, String message, T data) {
            Example.print("callback " + name + " " + state + " " + message);
        }

        @Override
        public void onProgress(long... opt) {
            if (opt.length > 1 && opt[0] == opt[1]) {
                Example.print("callback " + name + " progress " + opt[0] + "/" + opt[1]);
            }
        }
    }
}
