/*
 * Drives the game SDK by hand: onCreate lays out one button per CALLS entry and, unless started
 * with the plug-in extra, configures the SDK and opens its account center. Every button goes
 * through call, whose switch turns text arguments into the SDK's typed parameters, with arg
 * supplying defaults for missing ones. Results come back through small callback factories (error,
 * user, pay, print, Printing, Games) that tag each line with the call's name and hand it to
 * Example.print. Between calls the activity keeps the AccountInfo from checkUpdate, which
 * submitData and uploadData send back, and the view createView returned.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.OperateFacade4;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.UserArchive;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.api.DataStoreApi;
import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.api.ProfileData;
import cn.m4399.operate.api.RankingApi;
import cn.m4399.operate.api.RankingInfo;
import cn.m4399.operate.api.RoleInfo;
import cn.m4399.operate.api.TripleHolder;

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
    /**
     * Boolean intent extra read in onCreate. When it is true the activity takes the plug-in branch
     * and returns before any OperateSdk4 configuration; when it is absent, getBooleanExtra yields
     * false.
     */
    public static final String EXTRA_PLUGIN = "plugin";
    /**
     * Goes into the OperateConfig built in onCreate. It is also the fallback first argument of
     * OperateSdk4.preload, OperateFacade4.preLogin and OperateFacade4.preLoginAsync.
     */
    public static final String GAME_KEY = "100000";

    /** The facade calls, one button each; {@link #call} makes them. */
    public static final String[] CALLS = {"initWithConfig", "exit", "attachUserCallback", "clearCache", "logout",
            "getCurrentUser", "isInitialized", "getSdkVersion", "setServer3", "pay", "showWithParamsAndCallback",
            "checkUpdate", "submitData", "uploadData", "showPanel", "showPanelByType", "showPanelWithMessage",
            "onStart", "onPause", "onResume", "onCreate", "onStop", "onDestroy", "onNewIntent", "releaseActivity",
            "attachErrorCallback", "attachCallback", "showNotice", "showWithParams", "createView", "release",
            "special", "achievement", "ranking", "friends", "cloudSave",
            "OperateSdk4.init", "OperateSdk4.preload", "OperateFacade4.login", "OperateFacade4.preLogin",
            "OperateFacade4.preLoginAsync", "OperateFacade4.startAuth", "OperateFacade4.cancel",
            "OperateFacade4.cancelWithMessage", "OperateFacade4.release", "OperateFacade4.isSupported",
            "OperateFacade4.isLoggedIn", "OperateFacade4.isPreLoginValid", "OperateFacade4.isOperatorSupported",
            "OperateFacade4.isEnabled", "OperateFacade2.notifyResult"};
    /** The game services' public key the game was given (the runner's publicKey step sets the stand-in's). */
    public static String publicKey;

    /**
     * Fetched once when the activity is constructed. Every instance-method case in call goes
     * through this reference, while the OperateSdk4.* and OperateFacade* cases use static methods
     * instead.
     */
    private final OperateSdk4 sdk = OperateSdk4.getInstance();
    /**
     * Null until a checkUpdate callback arrives. submitData and uploadData pass whatever is here,
     * so running them before checkUpdate has answered sends null.
     */
    private AccountInfo upgrade;
    /**
     * Holds the last createView result, which may be null. It is assigned, printed and shown only
     * in the createView case.
     */
    private View couponView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button column is built before either branch below, so plug-in mode shows the same
        // list of calls.
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // name is final so the click listener can capture it. Each button carries its call name as
        // both its text and its tag, in CALLS order.
        for (final String name : CALLS) {
            Button button = new Button(this);
            button.setText(name);
            button.setTag(name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click passes no arguments, so every arg fallback applies, and achievement,
                    // ranking, friends and cloudSave only print that they need their arguments.
                    call(name);
                }
            });
            buttons.addView(button);
        }
        // ScrollView accepts a single child, hence the one vertical LinearLayout holding all the
        // buttons.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);
        if (getIntent().getBooleanExtra(EXTRA_PLUGIN, false)) {
            // The plug-in host: runs the init plug-ins, then asks the ad manager for a splash ad.
            new InitManager();
            // The IApiContext hands this activity to the ad manager. print("ad") reports the
            // splash-ad load result as "callback ad <code> <msg>". The InitManager created just
            // before is not kept in any field.
            new AdManager(new IApiContext() {
                @Override
                public Activity getActivity() {
                    return ExampleActivity.this;
                }
            }).load(print("ad"), SdkPlatform.FUNCTION_AD_SPLASH);
            // Returning here skips the orientation request, the OperateConfig, setAccountCallback
            // and openAccountCenter, so none of that SDK state is set up in plug-in mode.
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // as a game does: the orientation its config names
        // The game key, portrait orientation (matching the request just above) and debug mode go
        // into the config. build() yields the object handed to setAccountCallback.
        OperateConfig config = new OperateConfig.OperateConfigBuilder(this)
                .withGameKey(GAME_KEY)
                .withOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .withDebugEnabled(true)
                .build();
        // The config is handed to the SDK before the account center opens. The initWithConfig and
        // OperateFacade4.login cases later pass on whatever sdk.getAccountCallback() returns.
        sdk.setAccountCallback(config);
        // Each of the three account events is printed with its result flag. The two events that
        // carry a user also print it through describe, which writes "null" for a missing user.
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
        // These four cases read args[0] without a fallback, so a call with no arguments (every
        // button click) prints "<name> needs its args" and returns. A call with too few arguments
        // for its branch still throws ArrayIndexOutOfBoundsException.
        if (args.length == 0 && Arrays.asList("achievement", "ranking", "friends", "cloudSave").contains(name)) {
            Example.print(name + " needs its args");
            return;
        }
        // A String switch compares with equals, so names are case-sensitive.
        switch (name) {
            case "initWithConfig":
                // Passes the SDK's own account callback, plus an error callback that prints
                // "callback initWithConfig <type> <message>".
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
                // Arguments are read out of order. For pay:6:1:gold the SDK gets the int 1, then
                // "gold", then "6"; with no arguments it gets 0, "60元宝" and "6". A non-numeric
                // second argument throws NumberFormatException before the SDK is reached.
                sdk.pay(this, Integer.parseInt(arg(args, 1, "0")), arg(args, 2, "60元宝"), arg(args, 0, "6"), pay(name));
                break;
            case "showWithParamsAndCallback":
                sdk.showWithParamsAndCallback(this, params(args), pay(name));
                break;
            case "checkUpdate":
                // The override stores the returned AccountInfo in upgrade before printing. This is
                // the only path by which submitData and uploadData get something other than null.
                sdk.checkUpdate(this, new Printing<AccountInfo>(name) {
                    @Override
                    public void onResult(int state, String message, AccountInfo data) {
                        upgrade = data;
                        super.onResult(state, message, data);
                    }
                });
                break;
            case "submitData":
                // This case and uploadData both use the AccountInfo saved by the latest
                // checkUpdate callback. Each result prints through a Printing, which ignores the
                // data.
                sdk.submitData(upgrade, new Printing<Void>(name));
                break;
            case "uploadData":
                sdk.uploadData(upgrade, new Printing<Void>(name));
                break;
            case "showPanel":
                sdk.showPanel(this);
                break;
            case "showPanelByType":
                // With no argument the panel type is 0. showPanelWithMessage likewise defaults to
                // type 0 and an empty message.
                sdk.showPanelByType(this, Integer.parseInt(arg(args, 0, "0")));
                break;
            case "showPanelWithMessage":
                sdk.showPanelWithMessage(this, Integer.parseInt(arg(args, 0, "0")), arg(args, 1, ""));
                break;
            // The lifecycle cases, from onStart through releaseActivity, forward this activity
            // only when called. The activity's own lifecycle methods do not call them.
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
                // attachErrorCallback, attachCallback and showNotice each get a fresh printing
                // error callback tagged with the case name.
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
                // Two separate error callbacks are passed. The second is tagged with the name plus
                // "2", so "callback createView2 ..." can be told apart from the first callback's
                // output.
                couponView = sdk.createView(this, arg(args, 0, "portrait"), error(name), error(name + "2"));
                Example.print("createView " + (couponView == null ? null : couponView.getClass().getSimpleName()));
                // Replacing the content view takes the whole button list off screen until onCreate
                // runs again.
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
            case "achievement": // the game APIs: <api>:<call>:<the call's args>, e.g. achievement:add:uid:role:id:steps
                // The printer is tagged with both the API and its sub-call, e.g. "achievement
                // add", so its lines read "callback achievement add ...".
                Games a = new Games(name + " " + args[0]);
                if (args[0].equals("key")) {
                    // The key sub-call loads publicKey into the cipher. publicKey is a static
                    // field that stays null until something assigns it.
                    DataStoreApi.initCipher(publicKey);
                } else if (args[0].equals("delete")) {
                    DataStoreApi.delete(args[1], args[2], a);
                } else if (args[0].equals("exists")) {
                    // exists answers synchronously, so its result is printed here rather than
                    // through a callback.
                    Example.print("callback " + a.name + " " + DataStoreApi.exists(args[1], args[2]));
                } else if (args[0].equals("fetch")) {
                    DataStoreApi.fetchByRole(args[1], args[2], a);
                } else {
                    // Any other sub-call names the update mode: add becomes
                    // UpdateMode.valueOf("UPDATE_ADD"), and a name with no matching constant makes
                    // valueOf throw IllegalArgumentException. For achievement:add:uid:role:id:5,
                    // args[3] goes as the text "id" and args[4] is parsed into the int 5.
                    DataStoreApi.update(args[1], args[2], DataStoreApi.UpdateMode.valueOf("UPDATE_" + args[0].toUpperCase()),
                            args[3], Integer.parseInt(args[4]), a);
                }
                break;
            case "ranking":
                Games r = new Games(name + " " + args[0]);
                if (args[0].equals("key")) {
                    RankingApi.clearByKey(publicKey);
                } else if (args[0].equals("submit")) {
                    // submit reads five more arguments, parsing args[2] as an int and args[5] as a
                    // float, and always passes an empty string in fourth place.
                    // ranking:submit:a:10:b:c:1.5 sends "a", 10, "b", "", "c", 1.5f.
                    RankingApi.submitScore(args[1], Integer.parseInt(args[2]), args[3], "", args[4], Float.parseFloat(args[5]), r);
                } else if (args[0].equals("list")) {
                    RankingApi.listRankings(r);
                } else {
                    // Any sub-call other than key, submit and list reads args[1] as text and
                    // args[2] through args[4] as ints, so it needs five arguments in all.
                    RankingApi.listRecords(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), r);
                }
                break;
            case "friends":
                Games f = new Games(name + " " + args[0]);
                // Each friends sub-call maps to one OperateApi method with args[1]. list reads no
                // argument and passes the fixed pair 0, 1. Any unknown sub-call falls through to
                // launchWithActivity with this activity.
                if (args[0].equals("follow")) {
                    OperateApi.launchByName(args[1], f);
                } else if (args[0].equals("unfollow")) {
                    OperateApi.checkState(args[1], f);
                } else if (args[0].equals("list")) {
                    OperateApi.handleActivityResult(0, 1, f);
                } else if (args[0].equals("search")) {
                    OperateApi.fetchData(args[1], f);
                } else {
                    OperateApi.launchWithActivity(this, args[1], f);
                }
                break;
            case "cloudSave": // the save's text is the rest of the step, colons and all
                // final so the fetch adapter below can forward to it.
                final Games c = new Games(name + " " + args[0]);
                if (args[0].equals("switch")) {
                    UserArchive.switchUser(publicKey, c);
                } else if (args[0].equals("update")) {
                    // The save text is rebuilt from everything after args[2], so text containing
                    // colons arrives whole. cloudSave:update:3:title:a:b gives ErrorInfo(3,
                    // "title", 0, "a:b"), and with nothing after the title the text is empty.
                    UserArchive.getInstance().updateArchive(new cn.m4399.operate.ErrorInfo(Integer.parseInt(args[1]), args[2], 0,
                            android.text.TextUtils.join(":", Arrays.copyOfRange(args, 3, args.length))), c);
                } else if (args[0].equals("list")) {
                    UserArchive.getInstance().listArchives(c);
                } else {
                    // Any other sub-call fetches the save numbered args[1]. The adapter wraps the
                    // single result in a one-item list, so Games prints it with the same describe
                    // used for lists. onItemLoaded is ignored.
                    UserArchive.getInstance().fetchArchive(Integer.parseInt(args[1]), new UserArchive.ItemCallback() {
                        @Override
                        public void onSuccess(cn.m4399.operate.ErrorInfo result) {
                            c.onSuccess(java.util.Collections.singletonList(result));
                        }

                        @Override
                        public void onItemLoaded(cn.m4399.operate.ErrorInfo data) {
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            c.onFailure(code, message);
                        }
                    });
                }
                break;
            case "OperateSdk4.init": // the activation code: OperateSdk4.init:<serverId>:<code>
                // Both arguments fall back, to "1" and to an empty code. Errors print under
                // "OperateSdk4.init".
                OperateSdk4.init(arg(args, 0, "1"), arg(args, 1, ""), error(name));
                break;
            case "OperateSdk4.preload":
                OperateSdk4.preload(arg(args, 0, GAME_KEY), arg(args, 1, ""), error(name));
                break;
            case "OperateFacade4.login":
                // Goes through the static facade with the same account callback as initWithConfig.
                // It prints a line when the SDK reports onInitFinished.
                OperateFacade4.login(this, sdk.getAccountCallback(), new OperateFacade4.OperateCallback() {
                    @Override
                    public void onInitFinished() {
                        Example.print("callback " + name + " onInitFinished");
                    }
                });
                break;
            case "OperateFacade4.preLogin":
                OperateFacade4.preLogin(arg(args, 0, GAME_KEY), arg(args, 1, ""), error(name));
                break;
            case "OperateFacade4.preLoginAsync":
                OperateFacade4.preLoginAsync(arg(args, 0, GAME_KEY), arg(args, 1, ""), error(name));
                break;
            case "OperateFacade4.startAuth": // the link is the rest of the step, colons and all
                // The arguments are re-joined with colons: OperateFacade4.startAuth:a:b passes
                // "a:b", and no arguments pass an empty string. cancelWithMessage does the same
                // for its message.
                OperateFacade4.startAuth(this, android.text.TextUtils.join(":", args));
                break;
            case "OperateFacade4.cancel":
                OperateFacade4.cancel(this);
                break;
            case "OperateFacade4.cancelWithMessage":
                OperateFacade4.cancelWithMessage(this, android.text.TextUtils.join(":", args));
                break;
            case "OperateFacade4.release":
                OperateFacade4.release(this);
                break;
            case "OperateFacade4.isSupported":
                Example.print(name + " " + OperateFacade4.isSupported());
                break;
            case "OperateFacade4.isLoggedIn":
                Example.print(name + " " + OperateFacade4.isLoggedIn());
                break;
            case "OperateFacade4.isPreLoginValid":
                Example.print(name + " " + OperateFacade4.isPreLoginValid());
                break;
            case "OperateFacade4.isOperatorSupported":
                Example.print(name + " " + OperateFacade4.isOperatorSupported());
                break;
            case "OperateFacade4.isEnabled":
                Example.print(name + " " + OperateFacade4.isEnabled());
                break;
            case "OperateFacade2.notifyResult": // the filter of delivered orders: prints each one and accepts it or not (true/false)
                // parseBoolean is true only for "true" in any letter case. Any other argument
                // makes the filter refuse every order, and no argument means accept.
                final boolean accept = Boolean.parseBoolean(arg(args, 0, "true"));
                OperateFacade2.notifyResult(new OperateFacade2.Filter() {
                    @Override
                    public boolean accept(OrderFinished order) {
                        // Every order the SDK offers is printed together with the fixed decision
                        // before that decision is returned.
                        Example.print("filter " + order.getPayId() + " " + order.getMark() + " " + order.getMoney() + " " + accept);
                        return accept;
                    }
                });
                break;
            default:
                // Every CALLS entry has a case above, so button clicks never reach this. Only a
                // name passed to call some other way does.
                throw new IllegalArgumentException("no facade call " + name);
        }
    }

    /**
     * Returns the argument at index if there is one, else the fallback. arg({"6"}, 1, "0") is "0"
     * and arg({"6"}, 0, "0") is "6"; an empty string that is present is used as given.
     */
    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }

    /** key=value arguments. */
    private static Map<String, String> params(String[] args) {
        // Splits each argument at its first '=': "a=b=c" gives key "a" and value "b=c". With no
        // '=', indexOf returns -1, so the key is "" and the value is the whole argument. A
        // repeated key keeps its last value.
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, Math.max(eq, 0)), arg.substring(eq + 1));
        }
        return params;
    }

    /**
     * Null-safe text for an SDK user, shared by the account listener, getCurrentUser and the user
     * callbacks.
     */
    static String describe(UserInfo user) {
        return user == null ? "null" : "uid=" + user.getUid() + " name=" + user.getName() + " state=" + user.getState();
    }

    /**
     * Each factory below returns a new callback whose output starts with "callback" and the given
     * tag, so lines from different calls can be told apart. This one prints the error type and
     * message.
     */
    private static OperateErrorCallback error(final String name) {
        return new OperateErrorCallback() {
            @Override
            public void onError(int type, String errorMessage) {
                Example.print("callback " + name + " " + type + " " + errorMessage);
            }
        };
    }

    /**
     * Prints the result flag, the status and the described user.
     */
    private static OperateSdk4.UserCallback user(final String name) {
        return new OperateSdk4.UserCallback() {
            @Override
            public void onResult(boolean result, int status, UserInfo userInfo) {
                Example.print("callback " + name + " " + result + " " + status + " " + describe(userInfo));
            }
        };
    }

    /**
     * Prints the result flag, the order type and the message.
     */
    private static OperateSdk4.ResultCallback pay(final String name) {
        return new OperateSdk4.ResultCallback() {
            @Override
            public void onResult(boolean result, int orderType, String msg) {
                Example.print("callback " + name + " " + result + " " + orderType + " " + msg);
            }
        };
    }

    /**
     * Reports the plug-in result's code and msg; the result's data is not printed.
     */
    private static PiCallback<Object> print(final String name) {
        return new PiCallback<Object>() {
            @Override
            public void on(PiResult<Object> result) {
                Example.print("callback " + name + " " + result.code + " " + result.msg);
            }
        };
    }

    /**
     * Prints state and message for ActionCallback calls and never reads the data. checkUpdate
     * subclasses it to keep the data first.
     */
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
            // Prints only when at least two values arrive and the first equals the second.
            // Progress (5, 10) prints nothing, while (10, 10) prints "progress 10/10".
            if (opt.length > 1 && opt[0] == opt[1]) {
                Example.print("callback " + name + " progress " + opt[0] + "/" + opt[1]);
            }
        }
    }

    /** The game's callbacks of the game APIs: they print what they get, lists item by item. */
    @SuppressWarnings("rawtypes")
    /** Prints what the game APIs answer (tests hand it to the APIs too). */
    public static class Games implements cn.m4399.operate.api.ResultCallback, UserArchive.ChangeCallback,
            UserArchive.NoDataCallback, UserArchive.ListCallback {
        private final String name;

        /**
         * One printer serves all four game-API callback interfaces. The name it is built with,
         * e.g. "ranking submit", heads every line it prints.
         */
        public Games(String name) {
            this.name = name;
        }

        @Override
        public void onResult(int code, String message, Object data) {
            // Lists and ProfileData are expanded through describe. Any other data, including null,
            // prints the message instead.
            Example.print("callback " + name + " " + code + " " + (data instanceof List || data instanceof ProfileData ? describe(data) : message));
        }

        /**
         * Change notices and onListLoaded print nothing.
         */
        @Override
        public void onChanged(UserArchive old, UserArchive updated) {
        }

        @Override
        public void onSuccess() {
            // The no-argument success prints only "ok" after the name.
            Example.print("callback " + name + " ok");
        }

        @Override
        public void onListLoaded(List<cn.m4399.operate.ErrorInfo> archives) {
        }

        @Override
        public void onSuccess(List<cn.m4399.operate.ErrorInfo> result) {
            Example.print("callback " + name + " " + describe(result));
        }

        @Override
        public void onFailure(int code, String message) {
            Example.print("callback " + name + " " + code + " " + message);
        }

        /** Achievements as "id step/target completed/all", ranking roles as "rank name score", friends as "uid name [level]", saves as "id title text". */
        private static String describe(Object data) {
            // A ProfileData contributes its tasks followed by its items. Any other data is treated
            // as a List and copied whole.
            List<Object> items = new ArrayList<>();
            if (data instanceof ProfileData) {
                items.addAll(((ProfileData) data).tasks);
                items.addAll(((ProfileData) data).items);
            } else {
                items.addAll((List<?>) data);
            }
            List<String> texts = new ArrayList<>();
            // Items are matched against the types in this order and formatted by type; an item of
            // any other type adds nothing, so the text can hold fewer entries than the input. The
            // result is the list's toString, e.g. "[1 alpha 300, 2 beta 250]" for two roles.
            for (Object item : items) {
                if (item instanceof cn.m4399.operate.api.UserInfo) {
                    cn.m4399.operate.api.UserInfo a = (cn.m4399.operate.api.UserInfo) item;
                    texts.add(a.id + " " + a.progress.step + "/" + a.targetStep + " " + a.rarity.completed + "/" + a.rarity.total);
                } else if (item instanceof RoleInfo) {
                    texts.add(((RoleInfo) item).rank + " " + ((RoleInfo) item).roleName + " " + ((RoleInfo) item).score);
                } else if (item instanceof RankingInfo) {
                    texts.add(((RankingInfo) item).rankingId);
                } else if (item instanceof TripleHolder) {
                    TripleHolder t = (TripleHolder) item;
                    // A LevelItem adds its level after the two fields; other TripleHolders print
                    // first and second only.
                    texts.add(t.first + " " + t.second + (t instanceof ProfileData.LevelItem ? " " + ((ProfileData.LevelItem) t).level : ""));
                } else if (item instanceof cn.m4399.operate.ErrorInfo) {
                    cn.m4399.operate.ErrorInfo e = (cn.m4399.operate.ErrorInfo) item;
                    texts.add(e.code + " " + e.message + " " + e.detail);
                }
            }
            return texts.toString();
        }
    }
}
