/*
 * Sizes and positions the SDK's side-panel and bottom-sheet dialogs and activities, wires their
 * close controls, and adapts them to display cutouts and system bars. getWindowDimension and
 * getScreenDimension cache the screen's short and long sides in static fields, and every layout
 * method derives widths, margins and heights from fixed fractions of those sides. Closing goes
 * through broadcasts: close buttons, container clicks and quick taps call sendCloseBroadcasts, and
 * each window that called registerCloseReceiver finishes or cancels itself when its action
 * arrives. measureNotch measures the cutout after layout and caches it for setupNotch and
 * layoutDialogWithCallback. All state is static, so every window in the process shares the cached
 * sizes, touch timestamp and notch value.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;

import java.util.List;

public class DialogWindowHelper {
    /**
     * Cached screen sides in pixels, shared by both dimension methods; 0 means not yet measured,
     * which forces the first getWindowDimension call to read the real screen.
     */
    private static int screenShortSide = 0;
    private static int screenLongSide = 0;
    /**
     * When true, the next getWindowDimension call re-reads the screen; that call resets it to
     * false.
     */
    private static boolean needRefresh = false;
    /**
     * Both action strings are built once, when the class is first loaded, by appending the game
     * key, so the account callback must already be available at that moment.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center" + OperateSdk4.getInstance().getAccountCallback().getGameKey();
    private static final String viceCloseAction = "new.handler.close.vice" + OperateSdk4.getInstance().getAccountCallback().getGameKey();

    /**
     * Returns one layout measure in pixels for the given type key; an unknown key returns 0, and a
     * null key throws, because a switch on a null String does. The screen is re-read only on the
     * first call, after an orientation change, or after setNeedRefresh(true); otherwise the cached
     * sides are used. Example with a short side of 1080, a long side of 2400 and dip2px(16) = 48:
     * left = 1080*352/1024 = 371, right = 270-48 = 222, width = 858, viceWidth = 1080-371-222 =
     * 487, mainRight = 1080-371-48 = 661, height = 2400*13/16 = 1950.
     */
    public static int getWindowDimension(Window window, String type) {
        int rightMargin = 0;
        int leftMargin = 0;
        int width = 0;
        // Despite its name, this flag comes from isPortrait() and selects the full-width,
        // bottom-anchored layout, which has no side margins.
        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        if (screenShortSide == 0
                || SdkCore.getInstance().getAccountWrapper().checkOrientationChanged()
                || needRefresh) {
            int realShortSide = ResourceHelper2.getScreenWidth();
            // A cached side changes only when the new reading differs by more than 50 dp, so small
            // size changes keep the previous value.
            if (Math.abs(realShortSide - screenShortSide) > ResourceHelper2.dip2px(50.0f)) {
                screenShortSide = realShortSide;
            }
            int realLongSide = ResourceHelper2.getScreenHeight();
            // With the flag set, the long side is never smaller than the screen width.
            if (isTablet && realLongSide < ResourceHelper2.getScreenWidth()) {
                realLongSide = ResourceHelper2.getScreenWidth();
            }
            if (Math.abs(realLongSide - screenLongSide) > ResourceHelper2.dip2px(50.0f)) {
                screenLongSide = realLongSide;
            }
            needRefresh = false;
        }

        // For cloud sessions with the flag set, the sides are swapped so that screenShortSide is
        // the smaller one. This check runs on every call, not only when the screen is re-read.
        if (OperateSdk4.getInstance().getAccountCallback().isForCloud()
                && isTablet
                && screenShortSide > screenLongSide) {
            int temp = screenShortSide;
            screenShortSide = screenLongSide;
            screenLongSide = temp;
        }

        // Side margins exist only without the flag; with it, left and right stay 0, so width and
        // viceWidth equal the whole short side.
        if (!isTablet) {
            leftMargin = screenShortSide * 352 / 1024;
        }
        if (!isTablet) {
            rightMargin = screenShortSide / 4 - ResourceHelper2.dip2px(16.0f);
        }

        switch (type) {
            case "width":
                width = screenShortSide - rightMargin;
                break;
            case "left":
                width = leftMargin;
                break;
            case "viceWidth":
                width = screenShortSide - leftMargin - rightMargin;
                break;
            case "mainRight":
                width = isTablet ? 0 : screenShortSide - leftMargin - ResourceHelper2.dip2px(16.0f);
                break;
            case "right":
                width = rightMargin;
                break;
            case "height":
                // Height keys return at once and bypass the margins. heightPadding is the
                // remaining 3/16 of the long side minus 20 dp; with 2400 px and dip2px(20) = 60 it
                // is 450-60 = 390.
                return screenLongSide * 13 / 16;
            case "heightPadding":
                return screenLongSide * 3 / 16 - ResourceHelper2.dip2px(20.0f);
        }
        return width;
    }

    /**
     * Same formulas and type keys as getWindowDimension, but it always re-reads the screen, takes
     * the layout flag from its caller, and writes into the same static cache, so later
     * getWindowDimension calls see the values it stored.
     */
    public static int getScreenDimension(boolean isTablet, String widthType) {
        int width = 0;

        int shortSide = ResourceHelper2.getScreenWidth();
        if (Math.abs(shortSide - screenShortSide) > ResourceHelper2.dip2px(50.0f)) {
            screenShortSide = shortSide;
        }
        int longSide = ResourceHelper2.getScreenHeight();
        if (isTablet && longSide < ResourceHelper2.getScreenWidth()) {
            longSide = ResourceHelper2.getScreenWidth();
        }
        if (Math.abs(longSide - screenLongSide) > ResourceHelper2.dip2px(50.0f)) {
            screenLongSide = longSide;
        }
        if (OperateSdk4.getInstance().getAccountCallback().isForCloud() && isTablet && screenShortSide > screenLongSide) {
            int temp = screenShortSide;
            screenShortSide = screenLongSide;
            screenLongSide = temp;
        }

        int left = 0;
        int right = 0;
        if (!isTablet) {
            left = screenShortSide * 352 / 1024;
        }
        if (!isTablet) {
            right = screenShortSide / 4 - ResourceHelper2.dip2px(16.0f);
        }
        switch (widthType) {
            case "width":
                width = screenShortSide - right;
                break;
            case "left":
                width = left;
                break;
            case "viceWidth":
                width = screenShortSide - left - right;
                break;
            case "mainRight":
                width = isTablet ? 0 : screenShortSide - left - ResourceHelper2.dip2px(16.0f);
                break;
            case "right":
                width = right;
                break;
            case "height":
                return screenLongSide * 13 / 16;
            case "heightPadding":
                return screenLongSide * 3 / 16 - ResourceHelper2.dip2px(20.0f);
        }
        return width;
    }

    /**
     * Registers on the Application context, so the receiver outlives the activity until
     * unregisterCloseReceiver is called with the returned instance. When the action arrives it
     * cancels the dialog, or finishes the activity if no dialog was given.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, Dialog dialog, String type) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter intentPlayer = createCloseFilter(type);
        activity.getApplication().registerReceiver(receiver, intentPlayer);
        return receiver;
    }

    /**
     * Maps "userCenter" and "vice" to their game-specific actions; any other type yields a filter
     * with no actions, whose receiver never fires.
     */
    public static IntentFilter createCloseFilter(String type) {
        IntentFilter intentPlayer = new IntentFilter();
        switch (type) {
            case "userCenter":
                intentPlayer.addAction(userCenterCloseAction);
                break;
            case "vice":
                intentPlayer.addAction(viceCloseAction);
                break;
        }
        return intentPlayer;
    }

    /**
     * Null arguments are ignored. The catch absorbs the exception Android throws when the receiver
     * is not registered, so calling this twice is harmless.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the default display's rotation through the application context; setupNotch and
     * layoutDialogWithCallback treat only ROTATION_90 as the notch side.
     */
    private static int getRotation() {
        return ((WindowManager) OperateSdk2.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

    /**
     * Every callback is empty; an instance is passed to registerDisplayListener2, and the same
     * instance must be given to unregisterDisplayListener2.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class NoOpDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread. On API levels below 17 it does nothing.
     */
    public static void registerDisplayListener2(Activity activity, NoOpDisplayListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            manager.registerDisplayListener(listener, new Handler());
        }
    }

    public static void unregisterDisplayListener2(Activity activity, NoOpDisplayListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && listener != null) {
            DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            manager.unregisterDisplayListener(listener);
        }
    }

    /**
     * Only when both the container and the placeholder container exist, sizes them as a side
     * column (left measure plus 16 dp) or, with the flag, as a full-width block (height plus 20
     * dp). Both must sit in a RelativeLayout, or the casts throw. The parent and
     * placeholder-parent views and both close buttons are used without null checks, so the layout
     * must contain them.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void adjustDialogLayout(Dialog dialog) {
        View mainLayout = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_container"));
        View closeBtn = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_close"));
        View placeholder = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_container"));
        View placeholderCloseBtn = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close"));
        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        Window window = dialog.getWindow();
        // 主页面
        if (mainLayout != null && placeholder != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            if (layoutParams == null) {
                return;
            }
            // Example: left = 371 and dip2px(16) = 48 give a column width of 419 px.
            layoutParams.width = isTablet ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowDimension(window, "left") + ResourceHelper2.dip2px(16.0f);
            layoutParams.height = isTablet ? getWindowDimension(window, "height") + ResourceHelper2.dip2px(20.0f) : ViewGroup.LayoutParams.MATCH_PARENT;
            mainLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams placeholderLp = (RelativeLayout.LayoutParams) placeholder.getLayoutParams();
            if (placeholderLp == null) {
                return;
            }
            placeholderLp.width = isTablet ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowDimension(window, "left") + ResourceHelper2.dip2px(16.0f);
            placeholderLp.height = isTablet ? getWindowDimension(window, "height") + ResourceHelper2.dip2px(20.0f) : ViewGroup.LayoutParams.MATCH_PARENT;
            placeholder.setLayoutParams(placeholderLp);

            View parent = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_parent"));
            // A down-to-up interval under 200 ms counts as a tap and closes both panels. Returning
            // false leaves the events to the normal dispatch, so child clicks still work.
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });
            View placeholderParent = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_parent"));
            // Shares lastTouchTime with the listener above, so a down on one parent and an up on
            // the other also count as a tap.
            placeholderParent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });

            // A single LayoutParams object ends up on both close buttons, so later changes to
            // either button's params affect both.
            ViewGroup.LayoutParams layoutParams1 = placeholderCloseBtn.getLayoutParams();
            layoutParams1.width = ResourceHelper2.dip2px(isTablet ? 64.0f : 16.0f);
            layoutParams1.height = ResourceHelper2.dip2px(isTablet ? 20.0f : 48.0f);

            closeBtn.setLayoutParams(layoutParams1);
            placeholderCloseBtn.setLayoutParams(layoutParams1);
        }
    }

    /**
     * Time of the last ACTION_DOWN seen by any touch listener set in adjustDialogLayout; being
     * static, it is shared across all dialogs.
     */
    private static long lastTouchTime = 0;

    /**
     * Above 99 the placeholder is removed and the real close button appears; at 99 or below the
     * placeholder shows and the close button is INVISIBLE, so it keeps its space in the layout.
     */
    public static void updateCloseButtons(Dialog dialog, int progress) {
        View placeholder = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_container"));
        if (placeholder != null) {
            placeholder.setVisibility(progress > 99 ? View.GONE : View.VISIBLE);
        }
        View closeBtn = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_close"));
        if (closeBtn != null) {
            closeBtn.setVisibility(progress > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Anchors the dialog to the bottom or the left, hides both divider lines and resizes the close
     * buttons. It returns before sizing when either close button is missing. Unlike the other
     * methods, it sets the flag when the session is for cloud as well.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialog(Dialog dialog, boolean isMainClose) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams windowParams = window.getAttributes();
        boolean isTablet = OperateSdk4.getInstance().getAccountCallback().isForCloud() || SdkCore.getInstance().getAccountWrapper().isPortrait();
        windowParams.gravity = isTablet ? Gravity.BOTTOM : Gravity.LEFT;
        View closeBtn = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_close"));
        View placeholderCloseBtn = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close"));
        View line = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_line"));
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        line = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_line"));
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        if (closeBtn == null || placeholderCloseBtn == null) {
            return;
        }
        // scrollTo shifts each button's content by half a dp horizontally; the window width below
        // gains the same half dp on API 26 and higher.
        closeBtn.scrollTo(ResourceHelper2.dip2px(0.5f), 0);
        placeholderCloseBtn.scrollTo(ResourceHelper2.dip2px(0.5f), 0);
        // Uses getScreenDimension, which always re-reads the screen. The side width is the
        // viceWidth measure, 487 px in the 1080 px example.
        windowParams.width = isTablet ? ViewGroup.LayoutParams.MATCH_PARENT : getScreenDimension(false, "viceWidth") + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? ResourceHelper2.dip2px(0.5f) : 0);
        windowParams.height = isTablet ? getScreenDimension(true, "height") + ResourceHelper2.dip2px(20.0f) : ViewGroup.LayoutParams.MATCH_PARENT;
        // Failures of setAttributes are ignored, so the window may keep its previous size.
        try {
            window.setAttributes(windowParams);
        } catch (Exception ignored) {
        }
        ViewGroup.LayoutParams layoutParams = placeholderCloseBtn.getLayoutParams();
        layoutParams.width = ResourceHelper2.dip2px(isTablet ? 64.0f : 16.0f);
        layoutParams.height = ResourceHelper2.dip2px(isTablet ? 20.0f : 48.0f);
        closeBtn.setLayoutParams(layoutParams);
        placeholderCloseBtn.setLayoutParams(layoutParams);

        // Both expressions give 1 when isMainClose is true and 0 otherwise. Alpha 0 only hides a
        // button; it still receives clicks.
        closeBtn.setAlpha(isMainClose ? 1 : 0);
        placeholderCloseBtn.setAlpha(!isMainClose ? 0 : 1);

        // These handlers call getOwnerActivity() directly, so the dialog must have an owner
        // activity when clicked.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        View container = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_container"));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Sends viceCloseAction; sendCloseBroadcasts pairs it with the userCenterCloseAction sender,
     * so both actions go out together.
     */
    public static void sendUserCenterCloseBroadcast(Activity activity) {
        Intent intent = new Intent(viceCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Sends both close actions, so every receiver registered through registerCloseReceiver, for
     * either type, closes its window.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendViceCloseBroadcast(activity);
        sendUserCenterCloseBroadcast(activity);
    }

    private static void sendViceCloseBroadcast(Activity activity) {
        Intent intent = new Intent(userCenterCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * The window size is set inside the measureNotch callback. That callback runs once at once
     * with the cached notch size, and again after layout if a cutout is found, so the size is
     * applied twice and the second pass includes the measured notch. The close buttons are set up
     * right away, outside the callback.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWithCallback(Dialog dialog, boolean isMainDialog, boolean isMainClose) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams windowParams = window.getAttributes();
        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        windowParams.gravity = isTablet ? Gravity.BOTTOM : Gravity.LEFT;
        View closeView = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_close"));
        View closeViewSplit = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close"));
        measureNotch(window, new ResponseCallback<Integer>() {
            @Override
            public void onResult(Result<Integer> result) {
                int dis = 0;
                // The notch offset applies only in ROTATION_90 without the flag. Example: left 371
                // and a 80 px notch give x = 451.
                if (getRotation() == Surface.ROTATION_90 && !isTablet) {
                    dis = result.getData();
                }
                if (isMainDialog) {
                    // The main dialog lets touches outside it pass to the window behind, and
                    // receives a notice of them.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    windowParams.x = getWindowDimension(window, "left") + dis;
                } else {
                    View line = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_line"));
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    line = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_line"));
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (closeView == null || closeViewSplit == null) {
                        // This return leaves only the callback; the caller's button setup below
                        // still runs.
                        return;
                    }
                    closeView.scrollTo(ResourceHelper2.dip2px(0.5f), 0);
                    closeViewSplit.scrollTo(ResourceHelper2.dip2px(0.5f), 0);
                }
                // getWindowDimension is used here, so the cached sides apply unless a refresh is
                // due.
                windowParams.width = isTablet ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowDimension(window, "viceWidth") + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? ResourceHelper2.dip2px(0.5f) : 0);
                windowParams.height = isTablet ? getWindowDimension(window, "height") + ResourceHelper2.dip2px(20.0f) : ViewGroup.LayoutParams.MATCH_PARENT;
                try {
                    window.setAttributes(windowParams);
                } catch (Exception ignored) {
                }
            }
        });

//        重设右下角关闭按钮
        if (closeView == null || closeViewSplit == null) {
            return;
        }
        ViewGroup.LayoutParams rightParms = closeViewSplit.getLayoutParams();
        rightParms.width = ResourceHelper2.dip2px(isTablet ? 64.0f : 16.0f);
        rightParms.height = ResourceHelper2.dip2px(isTablet ? 20.0f : 48.0f);
        closeView.setLayoutParams(rightParms);
        closeViewSplit.setLayoutParams(rightParms);

        closeView.setAlpha(isMainClose ? 1 : 0);
        closeViewSplit.setAlpha(!isMainClose ? 0 : 1);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        View container = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_container"));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        closeViewSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    // 背景窗体设置成透明的
    @SuppressLint("ObsoleteSdkInt")
    public static void makeStatusBarTransparent(Window window) {
        if (window == null) {
            return;
        }
        // Navigation-bar changes apply only without the flag. On API 21 and higher the app draws
        // the bar background and makes it transparent; on API 19 and 20 the bar is made
        // translucent instead.
        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isTablet) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !isTablet) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // On API 29 and higher, the system's contrast scrim is turned off for both bars,
        // regardless of the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Cached cutout length in pixels; once it is non-zero, measureNotch never measures again in
     * this process.
     */
    private static int notchHeight = 0;

    /**
     * Display cutouts and getRootWindowInsets().getDisplayCutout() exist from API 28.
     */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean supportsDisplayCutout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * The callback is always called at once with the cached value, which is 0 before the first
     * measurement. If a measurement is needed, the callback may be called a second time after the
     * decor view's next layout pass, with the new length. Callers must therefore accept one or two
     * calls.
     */
    public static void measureNotch(final Window window, final ResponseCallback<Integer> callback) {
        if (!supportsDisplayCutout() || window == null || notchHeight != 0) {
            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
            return;
        }

        final View decorView = window.getDecorView();

        // Posting to the decor view defers the read until the view is attached, when root insets
        // are available. If there are no insets or no cutout, no second call happens.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets == null) {
                    return;
                }

                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout == null) {
                    return;
                }


                List<Rect> boundRectList = cutout.getBoundingRects();
                if (boundRectList != null && boundRectList.size() > 0) {
                    int rectLength;
                    // Only the first bounding rect is used: its height with the flag set,
                    // otherwise its width.
                    if (SdkCore.getInstance().getAccountWrapper().isPortrait()) {
                        rectLength = boundRectList.get(0).bottom - boundRectList.get(0).top;
                    } else {
                        rectLength = boundRectList.get(0).right - boundRectList.get(0).left;
                    }
                    notchHeight = rectLength;
                    callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
                }
            }

        });
        callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
    }

    // 适配刘海屏
    public static void setupNotch(final Window window) {
        // Does nothing for a null window or a layout without the notch spacer view.
        if (window == null) {
            return;
        }

        final View notchView = window.findViewById(ResourceHelper2.getId("m4399_ope_id_notch"));
        if (notchView == null) {
            return;
        }


        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        // Prior to android P, we should hide the notch area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isTablet) {
            // Convenient for fullscreen to notch area
            try {
                // Short-edges mode lets the window extend into the cutout; failures of
                // setAttributes are ignored.
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception ignored) {
            }

            final int rotation = getRotation();
            final View decorView = window.getDecorView();
            // In ROTATION_90 the visibility is replaced with only the stable and fullscreen layout
            // flags. In other rotations those two bits are cleared and the rest are kept.
            decorView.setSystemUiVisibility(rotation == Surface.ROTATION_90 ?
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : decorView.getSystemUiVisibility() & (~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)));

            notchView.setVisibility(rotation == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
            // The spacer's width becomes the cutout length and may first be set to 0 before the
            // deferred measurement arrives.
            measureNotch(window, new ResponseCallback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    ViewGroup.LayoutParams layoutParams = notchView.getLayoutParams();
                    layoutParams.width = result.getData();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notchView.setLayoutParams(layoutParams);
                }
            });
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out the activity form of the panel. With the flag it becomes a bottom sheet, height
     * measure plus 20 dp, closed by a click on the parent. Otherwise the containers get left and
     * right padding. The container, close views and, with the flag, the parent view are used
     * without null checks.
     */
    public static void adjustActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }
        View container = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_container"));
        View closeView = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_close"));
        View placeholderContainer = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_container"));
        View placeholderCloseView = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close"));

        // Both values are 0 with the flag set, because getWindowDimension gives no margins then.
        int windowLeft = getWindowDimension(activity.getWindow(), "left");
        int windowRight = getWindowDimension(activity.getWindow(), "right");
        boolean isTablet = SdkCore.getInstance().getAccountWrapper().isPortrait();
        if (isTablet) {
            // 以底部弹出样式展示Activity
            final Window window = activity.getWindow();
            View parent = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_parent"));
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendCloseBroadcasts(activity);
                }
            });
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            windowLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
            containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            containerLayoutParams.height = getWindowDimension(window, "height") + ResourceHelper2.dip2px(20.0f);
            container.setLayoutParams(containerLayoutParams);
        } else {
            // 以全屏样式展示Activity
            container.setPadding(windowLeft, 0, windowRight, 0);
            placeholderContainer.setPadding(windowLeft, 0, windowRight, 0);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(activity);
            }
        });
        placeholderCloseView = activity.findViewById(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close"));
        placeholderCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBroadcasts(activity);
            }
        });
        // As in the dialog methods, one LayoutParams object is shared by both close views.
        ViewGroup.LayoutParams layoutParams = placeholderCloseView.getLayoutParams();
        layoutParams.width = ResourceHelper2.dip2px(isTablet ? 64.0f : 16.0f);
        layoutParams.height = ResourceHelper2.dip2px(isTablet ? 20.0f : 48.0f);

        closeView.setLayoutParams(layoutParams);
        placeholderCloseView.setLayoutParams(layoutParams);
    }

    /**
     * Setting true makes the next getWindowDimension call re-read the screen even if the
     * orientation has not changed.
     */
    public static void setNeedRefresh(boolean flag) {
        needRefresh = flag;
    }

    /**
     * Does nothing when the dialog has no placeholder parent view.
     */
    public static void setPlaceholderParentVisibility(final Dialog dialog, int visibility) {
        View placeholderParent = dialog.findViewById(ResourceHelper2.getId("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

}
