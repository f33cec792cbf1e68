/*
 * Callback that receives raw MotionEvent touch events.
 */
package cn.m4399.operate;

import android.view.MotionEvent;

/**
 * 触摸事件监听
 */
interface TouchEventListener {
    void onTouchEvent(MotionEvent event);
}
