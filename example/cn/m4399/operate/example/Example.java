package cn.m4399.operate.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.DomainRecovery;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-in server: takes steps (facade calls
 * and what a user does on the SDK's screens), and prints one line for each callback, dialog, page,
 * web page, intent and toast the SDK shows. Tests and {@link ExampleRun} drive it.
 */
public class Example {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

    public final StandInServer server;
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Object, String> seen = new IdentityHashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    private final Map<android.view.SurfaceView, Boolean> surfaces = new IdentityHashMap<>();
    private Intent lastIntent;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int toasts;
    private int dialogs;
    private int focused;

    public Example() throws IOException {
        LINES.clear();
        server = StandInServer.start();
        System.setProperty(DomainRecovery.SERVER_PROPERTY, server.base());
        DeviceShadows.install();
        DeviceShadows.services = new Runnable() {
            @Override
            public void run() {
                services();
            }
        };
    }

    /**
     * A user who signed in on an earlier run: known to the server, and kept in the "device"
     * preferences that the SDK falls back to, so that init signs them in again.
     */
    public Example savedUser(String uid, String name) throws Exception {
        new OperateSdk2.Options(RuntimeEnvironment.getApplication()); // the context the SDK's store opens
        JSONObject user = server.sessions.get(server.signIn(uid, name));
        PreferenceHelper.openNamed("device").putString2("state", user.getString("state"))
                .putString2("code", user.getString("code")).putString2("UID", uid)
                .putString2("USER_NAME", name).putString2("NICK", name).apply2();
        return this;
    }

    /** Prints a line of the run (the example's callbacks come here). */
    public static void print(String line) {
        LINES.add(line);
        System.out.println("example: " + line);
    }

    /** The lines printed so far. */
    public List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    /** The first line printed so far that starts with prefix, or null. */
    public String line(String prefix) {
        for (String line : lines()) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** Runs each step and waits until the SDK is quiet. */
    public Example run(String... steps) throws Exception {
        for (String step : steps) {
            print("> " + step);
            step(step.split(":"));
            settle(step.startsWith("wait:") ? Long.parseLong(step.substring(5)) : 800);
        }
        return this;
    }

    private void step(String[] parts) throws Exception {
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        switch (parts[0]) {
            case "init":
                start(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class));
                break;
            case "saved":
                savedUser(args[0], args[1]);
                break;
            case "plugin":
                start(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                        .putExtra(ExampleActivity.EXTRA_PLUGIN, true));
                break;
            case "click":
                find(args[0]).performClick();
                break;
            case "type":
                ((EditText) find(args[0])).setText(args.length > 1 ? args[1] : "");
                break;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "url":
                WebView web = find(WebView.class, window());
                String link = step(parts, 1);
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, link)) {
                    web.loadUrl(link);
                }
                break;
            case "js":
                // A JSON argument keeps its colons.
                js(args[0], args.length > 2 && args[1].startsWith("{") ? new String[]{step(parts, 2)}
                        : Arrays.copyOfRange(args, 1, args.length));
                break;
            case "wait":
                break;
            case "png":
                png(args[0]);
                break;
            case "server": // a JSON value (a user's coupons) keeps its colons
                invoke(server, args[0], args.length > 3 && args[2].startsWith("[") ? new String[]{args[1], step(parts, 3)}
                        : Arrays.copyOfRange(args, 1, args.length));
                break;
            case "get":
                // What a page's form or link sends to the server (the runner's WebView fetches nothing).
                java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(step(parts, 1)).openConnection();
                print("got " + get.getResponseCode());
                get.disconnect();
                break;
            case "app":
                // Another app on the device, e.g. the game center: app:<package>[:<versionName>].
                PackageInfo info = new PackageInfo();
                info.packageName = args[0];
                info.versionName = args.length > 1 ? args[1] : null;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = args[0];
                org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
                packages.installPackage(info);
                if (args[0].equals("com.m4399.gamecenter")) {
                    // Its page answers its launcher entry and each action the SDK's intents name (GIFT: the stand-in config's gift).
                    android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
                    for (String action : "ROUTER SHARE OAUTH SWITCH_USER GAME_DETAILS ZONE_TOPIC ZONE_PUBLISH FORUMS_DETAILS CHECK_GAME_PAID GIFT".split(" ")) {
                        filter.addAction(args[0] + ".action." + action);
                    }
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    filter.addCategory(Intent.CATEGORY_LAUNCHER);
                    android.content.ComponentName main = new android.content.ComponentName(args[0], args[0] + ".Main");
                    packages.addActivityIfNotPresent(main);
                    packages.addIntentFilterForActivity(main, filter);
                }
                break;
            case "item":
                // A user's tap on a row or cell of a list or grid: item:<listId>:<position>.
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(args[0]);
                int position = Integer.parseInt(args[1]);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            case "sim":
                // A ready SIM card of the given operator (MCC+MNC, e.g. 46011), and its phone number if given.
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) RuntimeEnvironment
                        .getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
                shadowOf(tm).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
                shadowOf(tm).setSimOperator(args[0]);
                shadowOf(tm).setLine1Number(args.length > 1 ? args[1] : null);
                break;
            case "result":
                // The answer of the screen or app that the top page started last for a result: code, then key=value extras
                // (key=(int)3 an int; a part that doesn't start with key= goes on the value before it, colon and all).
                Intent data = new Intent();
                for (String extra : args.length > 1 ? step(parts, 2).split(":(?=[\\w.]+=)") : new String[0]) {
                    String key = extra.substring(0, extra.indexOf('='));
                    String value = extra.substring(key.length() + 1);
                    if (value.startsWith("(int)")) {
                        data.putExtra(key, Integer.parseInt(value.substring(5)));
                    } else {
                        data.putExtra(key, value);
                    }
                }
                org.robolectric.shadows.ShadowActivity.IntentForResult pending = shadowOf(top()).getNextStartedActivityForResult();
                Intent asked = pending != null ? pending.intent : lastIntent;
                String[] permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (permissions != null) { // a permission request, answered as the system does: each one granted if the user allowed it (grant:), else denied
                    int[] grants = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grants[i] = game().checkSelfPermission(permissions[i]);
                    }
                    data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions);
                }
                shadowOf(top()).receiveResult(asked, Integer.parseInt(args[0]), data);
                break;
            case "ball": // a finger's tap on the floating ball: the user center opens
                for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                    for (View ball : all(View.class, root, new ArrayList<View>())) {
                        if (ball.getClass().getName().equals("cn.m4399.operate.assist.FloatBallView") && ball.isShown()) {
                            for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                                ball.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
                            }
                        }
                    }
                }
                break;
            case "prompt": // a finger's tap on the link of the floating ball's prompt that shows the text, once it shows (they show one after another)
                View prompt = prompt(step(parts, 1));
                for (int i = 0; i < 200 && prompt == null; i++) {
                    settle(50);
                    prompt = prompt(step(parts, 1));
                }
                if (prompt == null) {
                    throw new IllegalStateException("no prompt " + step(parts, 1));
                }
                prompt.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // its link's place is laid out as it draws
                android.graphics.Rect hit = ReflectionHelpers.getField(prompt, "clickRect");
                prompt.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY(), 0));
                break;
            case "received": // what the stand-in server received: the request paths, the reports (beacons, click events, error and crash reports)
                print("requests " + server.requests);
                print("reports " + server.reports);
                break;
            case "storage": // the free space of the device's storage, in MB
                org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                        1 << 20, Integer.parseInt(args[0]) * 250, Integer.parseInt(args[0]) * 250);
                break;
            case "grant": // the user allows a permission in the system's dialog
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(args[0]);
                break;
            case "resume": // the game is in front again, as when the pages over it have closed
                controllers.get(game()).pause().resume();
                break;
            case "time": // the device's clock moves on that many seconds
                ShadowSystemClock.advanceBy(Duration.ofSeconds(Long.parseLong(args[0])));
                break;
            case "ffmpeg": // the ffmpeg library the SDK installed on an earlier run
                DeviceShadows.installedFfmpeg();
                break;
            case "float": // a tap x px from the left edge of the last overlay window (the recording control)
                View overlay = null;
                for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                    overlay = view.getClass().getName().startsWith("cn.m4399") ? view : overlay;
                }
                android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) overlay.getLayoutParams();
                for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                    overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at.x + Integer.parseInt(args[0]), at.y + 1, 0));
                }
                break;
            case "publicKey": // the game is given the stand-in's public key of the game services
                ExampleActivity.publicKey = server.publicKey();
                break;
            case "drag": // a finger pressed at a view's left end (a slider's thumb, a trim handle), moved dx px sideways and lifted
            case "tap": // a finger's tap at x,y px in the view
                View touched = find(args[0]);
                boolean tap = "tap".equals(parts[0]);
                float x = tap ? Float.parseFloat(args[1]) : touched.getHeight() / 2f;
                float y = tap ? Float.parseFloat(args[2]) : touched.getHeight() / 2f;
                float to = tap ? x : x + Float.parseFloat(args[1]);
                for (int action : tap ? new int[]{0, 1} : new int[]{0, 2, 1}) { // down, (move,) up
                    touched.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, action == 0 ? x : to, y, 0));
                }
                break;
            case "extras": // what the last intent sent to another app carries, key=value by key
                StringBuilder extras = new StringBuilder("extras");
                for (String key : new java.util.TreeSet<>(lastIntent.getExtras().keySet())) {
                    extras.append(' ').append(key).append('=').append(lastIntent.getExtras().get(key));
                }
                print(extras.toString());
                break;
            default:
                ((ExampleActivity) game()).call(parts[0], args);
        }
    }

    /** The floating ball's prompt window that shows the text, or null. */
    private static View prompt(String text) {
        for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            Object content = view.getClass().getName().equals("cn.m4399.operate.assist.FloatWindow") ? ReflectionHelpers.getField(view, "content") : null;
            if (content != null && text.equals(ReflectionHelpers.getField(content, "message"))) {
                return view;
            }
        }
        return null;
    }

    /** The rest of a step from part index on, with its colons (a link has some). */
    private static String step(String[] parts, int index) {
        StringBuilder text = new StringBuilder(parts[index]);
        for (int i = index + 1; i < parts.length; i++) {
            text.append(':').append(parts[i]);
        }
        return text.toString();
    }

    /** Calls a page's JS bridge the way the page would: "name.method" with text arguments. */
    public void js(String target, String[] args) throws Exception {
        int dot = target.lastIndexOf('.');
        WebView web = find(WebView.class, window());
        Object bridge = shadowOf(web).getJavascriptInterface(target.substring(0, dot));
        if (bridge == null) {
            throw new IllegalStateException("no JS bridge " + target);
        }
        invoke(bridge, target.substring(dot + 1), args);
    }

    /** Invokes a public method by name and argument count, or sets a public field (a map's: key and value; a set's: adds). */
    @SuppressWarnings("unchecked")
    private static void invoke(Object target, String name, String[] args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(types[i], args[i]);
                }
                try {
                    method.setAccessible(true); // a page reaches a bridge of a private class too
                    Object result = method.invoke(target, values);
                    if (result != null && !(result instanceof Example)) {
                        print(name + " " + result);
                    }
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        Field field = target.getClass().getField(name);
        if (field.get(target) instanceof Map) {
            Object value = ((java.lang.reflect.ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
            ((Map<String, Object>) field.get(target)).put(args[0], convert((Class<?>) value, args[1]));
        } else if (field.get(target) instanceof java.util.Collection) {
            ((java.util.Collection<String>) field.get(target)).add(args[0]);
        } else {
            field.set(target, convert(field.getType(), args[0]));
        }
    }

    private static Object convert(Class<?> type, String value) throws org.json.JSONException {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == org.json.JSONArray.class) {
            return new org.json.JSONArray(value);
        }
        return value;
    }

    private void start(Intent intent) {
        open(ExampleActivity.class, intent);
        // The device's task list: the game is on top (the SDK asks before it restores its ball).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) game().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * setup() less visible()'s idle(): that idles on a still clock, where an animation that
     * reposts itself (the floating ball's) never ends; settle() runs it in step with the clock.
     */
    private void open(Class<? extends Activity> page, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).create().start()
                .postCreate(null).resume().topActivityResumed(true);
        Activity activity = controller.get();
        controllers.put(activity, controller);
        if (!activity.isFinishing()) {
            ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
        }
        activities.add(activity);
    }

    /** The example game's activity. */
    public Activity game() {
        for (Activity activity : activities) {
            if (activity instanceof ExampleActivity) {
                return activity;
            }
        }
        throw new IllegalStateException("the game has not started: run init first");
    }

    /** The top activity that is still open. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
                return activities.get(i);
            }
        }
        return game();
    }

    /** The last dialog shown that is still showing over the top activity, or null. */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The root view of the top window: the top dialog's, else the top activity's. */
    public View window() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** A shown view of the top window by its id name (the SDK's, then the platform's). */
    public View find(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", "cn.m4399.operate");
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        View view = id == 0 ? null : window().findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " in the top window");
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Class<T> type, View root) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, in step with the clock, until nothing new has happened for quietMs. */
    public void settle(long quietMs) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + Math.max(quietMs * 4, 15000);
        int requests = server.requests.size();
        while (System.currentTimeMillis() < deadline) {
            // The clock moves on in step; due tasks run one by one (an animation reposts itself).
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 1000 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            boolean changed = scan() | requests != server.requests.size();
            requests = server.requests.size();
            if (changed) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Prints what is new on screen; starts the activities the SDK asked for. */
    private boolean scan() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            Class<?> page = pageClass(intent);
            if (page != null) {
                open(page.asSubclass(Activity.class), intent);
                Activity activity = activities.get(activities.size() - 1);
                print("page " + page.getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
            } else {
                lastIntent = intent;
                print("intent " + intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent());
            }
        }
        // A page that finished is destroyed, as the system does.
        for (Activity activity : activities) {
            if (activity.isFinishing() && !activity.isDestroyed()) {
                changed = true;
                controllers.get(activity).pause().stop().destroy();
            }
        }
        changed |= services();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            changed = true;
            Dialog dialog = shown.get(dialogs);
            print("dialog " + dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView()));
        }
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            changed = true;
            Toast toast = shownToasts.get(toasts);
            String text = toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
            print("toast " + text);
        }
        for (android.app.Notification posted : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!seen.containsKey(posted)) { // a posted notification: its title and text
                seen.put(posted, "");
                changed = true;
                print("notification " + posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
                        + posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        List<View> roots = new ArrayList<>();
        for (Activity activity : activities) {
            roots.add(activity.getWindow().getDecorView());
        }
        for (Dialog dialog : shown) {
            roots.add(dialog.getWindow().getDecorView());
        }
        for (View root : roots) {
            changed |= webs(root);
        }
        for (; focused < dialogs; focused++) { // a shown dialog's window gets focus, as from the system
            if (shown.get(focused).isShowing()) {
                shown.get(focused).onWindowFocusChanged(true);
            }
        }
        return changed | surfaces(roots);
    }

    /** A shown SurfaceView gets its surface, one that no longer shows loses it: the holder's callbacks, as the system calls them. */
    private boolean surfaces(List<View> roots) {
        for (View root : roots) {
            for (android.view.SurfaceView view : all(android.view.SurfaceView.class, root, new ArrayList<android.view.SurfaceView>())) {
                surfaces.put(view, surfaces.containsKey(view) && surfaces.get(view));
            }
        }
        boolean changed = false;
        for (Map.Entry<android.view.SurfaceView, Boolean> entry : surfaces.entrySet()) {
            android.view.SurfaceView view = entry.getKey();
            boolean shown = view.isAttachedToWindow() && view.isShown();
            if (shown != entry.getValue()) {
                changed = true;
                entry.setValue(shown);
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    if (shown) {
                        callback.surfaceCreated(holder);
                        callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        }
        return changed;
    }

    private static <T extends View> List<T> all(Class<T> type, View root, List<T> into) {
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(type, ((ViewGroup) root).getChildAt(i), into);
            }
        }
        return into;
    }

    /** Runs the services the SDK started or stopped since last time. */
    private boolean services() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            changed = true;
            service(intent, false);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            service(intent, true);
        }
        return changed;
    }

    /** Runs a service the SDK started or stopped, as the system does (one instance per class). */
    private void service(Intent intent, boolean stop) {
        if (pageClass(intent, Service.class) == null) {
            print("service " + intent.getAction() + " " + intent.getPackage() + (stop ? " stopped" : ""));
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (!stop) {
            if (controller == null) {
                print("service " + intent.getComponent().getShortClassName());
                controller = Robolectric.buildService(pageClass(intent, Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        }
        if (controller != null && (stop || shadowOf(controller.get()).isStoppedBySelf())) {
            services.remove(name);
            controller.destroy();
            print("service " + intent.getComponent().getShortClassName() + " stopped");
        }
    }

    private static Class<?> pageClass(Intent intent) {
        return pageClass(intent, Activity.class);
    }

    private static <T> Class<? extends T> pageClass(Intent intent, Class<T> kind) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return kind.isAssignableFrom(type) ? type.asSubclass(kind) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Prints a web page's address when a WebView loads a new one. */
    private boolean webs(View view) {
        boolean changed = false;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(seen.get(view))) {
                seen.put(view, url);
                print("web " + url);
                changed = true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                changed |= webs(((ViewGroup) view).getChildAt(i));
            }
        }
        return changed;
    }

    /** The shown texts of a window, joined with " | ". */
    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        texts(view, text);
        return text.length() > 160 ? text.substring(0, 160) : text.toString();
    }

    private static void texts(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append(into.length() == 0 ? "" : " | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Saves a PNG of the top window. */
    public void png(String file) throws IOException {
        View root = window();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("png " + file);
    }

    /** Stops the server; the SDK's state is static, so each run has a JVM of its own. */
    public void close() {
        server.stop();
    }
}
