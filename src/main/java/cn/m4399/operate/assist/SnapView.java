/*
 * Declares what EdgeScroller needs from the floating view: position and size getters, scrollBy for
 * per-frame movement, Runnable posting and removal, an event-report hook, an end-of-scroll
 * callback and a switch for touch interception.
 */
package cn.m4399.operate.assist;

import android.content.Context;

interface SnapView {
    void show();

    void refresh();

    /**
     * 设置悬浮球位置
     *
     * @param dx x坐标
     * @param dy y坐标
     */
    void setPosition(int dx, int dy);

    void reset();

    void attach(Context context, boolean immediate);

    int getViewX();

    int getViewLeft();

    int getParentWidth();

    int getContainerWidth();

    int getViewSize();

    Context getContext();

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);

    void scrollBy(int dx, int dy);

    void reportEvent(int id);

    void onScrollEnd();


    void setInterceptTouch(boolean intercept);
}
