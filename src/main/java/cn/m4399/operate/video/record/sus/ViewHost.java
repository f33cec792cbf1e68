/*
 * Operations a floating view needs from its host window: resizing, dispatching a tap at x,
 * position and screen size, dimensions, context, and posting runnables.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

interface ViewHost {
    void setSize(int offsetX, int offsetY);

    void performClickAt(int x);

    int getPositionX();

    int getPositionY();

    int getScreenWidth();

    int getScreenHeight();

    Context getContext();

    int getHeight();

    int getWidth();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delay);

    boolean removeCallbacks(Runnable runnable);
}
