/*
 * Provides a floating record button that lives in its own overlay window and is moved by a
 * SlidingTouchHandler. The handler calls back through the ViewHost methods: it reads position and
 * screen size, sends drag deltas to setSize and sends clicks to performClickAt. setSize pushes the
 * new position to the WindowManager only while the view is attached. attach adds the window and
 * starts snapping, and detach stops snapping before it removes the window. Result codes and
 * touch-downs reach the caller through the Callback set by setListener.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ScreenRecordParams;
import cn.m4399.operate.assist.FloatWindowHelper;
import cn.m4399.operate.result.Result;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class DraggableSuspensionView extends SuspensionView implements ViewHost {
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final SlidingTouchHandler touchHandler;
    private Callback listener;
    private boolean attached;
    /**
     * Last window position sent to the WindowManager, used to skip redundant layout updates.
     */
    private int lastX;
    private int lastY;
    /**
     * Tracked position; the vertical value is clamped separately from the window's layout y.
     */
    private int posX;
    private int posY;
    private int screenWidth;
    private int screenHeight;

    public interface Callback {
        void onTouchDown();
        void onResult(final int code, final String message);
    }

    DraggableSuspensionView(Context context,
                            State state,
                            boolean selected) {
        super(context, state, selected);
        this.touchHandler = new SlidingTouchHandler(this);
        this.layoutParams = ScreenRecordParams.createRecordParams();

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the screen size stays 0 and neither the spinner nor the timer is
        // started.
        if (this.windowManager == null) {
            return;
        }
        Pair<Integer, Integer> screen = FloatWindowHelper.getUsableSize(context);
        this.screenWidth = screen.first;
        this.screenHeight = screen.second;

        if (selected) {
            startSpinner();
        } else {
            startTimer();
        }
    }

    // Keeps the tracked vertical position inside the screen bounds
    private void moveTo(int x, int y) {
        this.layoutParams.x = this.posX = x;
        this.layoutParams.y = this.posY = y;
        // layoutParams.y keeps the raw y. For example, with screenHeight 1920, a view height of
        // 100 and y=1900, posY becomes 1820 while the window is placed at 1900.
        if (y < 0) {
            this.posY = 0;
        } else if (y > screenHeight - getHeight()) {
            this.posY = screenHeight - getHeight();
        }
    }

    @Override
    public void setSize(int dx, int dy) {
        // Drags that arrive before attach or after detach change nothing.
        if (!attached) {
            return;
        }
        moveTo(posX += dx, posY += dy);
        // If posX 100 gets dx 5, the position becomes 105; when lastX is already 105 and y is the
        // same, no update is sent.
        if (lastX == layoutParams.x && lastY == layoutParams.y) {
            return;
        }
        lastX = layoutParams.x;
        lastY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public int getScreenHeight() {
        return this.screenHeight;
    }

    @Override
    public void performClickAt(int alpha) {
        // The check result is passed on as a code and a message; it is dropped if no listener is
        // set.
        checkState(alpha, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if(listener!=null) {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });

    }

    @Override
    public int getPositionX() {
        return posX;
    }

    @Override
    public int getPositionY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This runs for every touch event, not only ACTION_DOWN. It expects setListener to have
        // been called first.
        this.listener.onTouchDown();
        return touchHandler.onTouch(ev);
    }

    void attach() {
        // The guard prevents a second addView, but snapping restarts on every attach call.
        if (!this.attached) {
            this.attached = true;
            this.windowManager.addView(this, layoutParams);
        }
        touchHandler.startSnap();
    }

    void detach() {
        if (this.attached) {
            // Snapping stops before removal so the handler does not keep moving a detached view.
            touchHandler.stopSnap();
            this.attached = false;
            try {
                this.windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return this.attached;
    }
}
