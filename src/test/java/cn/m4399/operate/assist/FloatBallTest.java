/*
 * Logs in with the red dot on, finds the floating ball among the window manager's views, and drags
 * it with synthetic touch events onto the hide bin. After the hide dialog is confirmed, gravity
 * readings bring the ball back. touch sends one MotionEvent, and flip posts one gravity reading to
 * every listener. window scans WindowManagerGlobal's private mViews list by reflection; other
 * tests use it to find the ball and its prompts.
 */
package cn.m4399.operate.assist;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating ball after login: red dot, drag to the bin and hide, flip the phone and it is back. */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void dragToTheBinHidesTheBallAndAFlipBringsItBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor is added before init, so it exists while the SDK starts and flip can
        // later get it by getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        example.server.lintPrompt = false;
        example.server.redDot = true;
        example.run("saved:1001:alice", "init", "wait:1000");
        FloatBallView ball = window(FloatBallView.class);
        assertNotNull("the ball shows after login", ball);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // showDot is a private field of LogoView, so reflection reads it off the ball, which must
        // therefore be a LogoView.
        Field dot = LogoView.class.getDeclaredField("showDot");
        dot.setAccessible(true);
        assertTrue("red dot", dot.getBoolean(ball));

        // Drag it onto the bin at the bottom centre (the bar tests the ball's own position).
        Pair<Integer, Integer> screen = FloatWindowHelper.getUsableSize(app);
        float density = app.getResources().getDisplayMetrics().density;
        // dx and dy aim the drag at the bin: the target is half the usable width less 30 dp, and
        // the height less 83 dp, minus the ball's current view coordinates. At density 3 on a
        // 1080-wide screen, the x target is 540 − 90 = 450, so a ball at x 0 moves by 450.
        float dx = screen.first / 2f - 30 * density - ball.getViewX(), dy = screen.second - 83 * density - ball.getViewLeft();
        // Every later event is offset from this same point by dx and dy.
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        // The pause and the extra one-pixel move come before the up, so the ball sits over the bin
        // across two separate moves when it is released.
        example.settle(300);
        touch(ball, MotionEvent.ACTION_MOVE, 101 + dx, 100 + dy);
        touch(ball, MotionEvent.ACTION_UP, 101 + dx, 100 + dy);
        example.run("wait:500");
        // The release over the bin raises the hide confirmation, whose positive button then hides
        // the ball.
        assertNotNull(example.line("dialog FabHideDialog"));
        example.run("click:m4399_id_tv_positive");
        assertEquals(View.GONE, ball.getVisibility());

        // Flip the phone: face up, then face down within two seconds.
        flip(9.75f, 1_000_000_000L);
        flip(-9.78f, 2_000_000_000L);
        example.settle(500);
        // window is called again, so the check holds for whichever FloatBallView is registered
        // after the flip.
        assertEquals(View.VISIBLE, window(FloatBallView.class).getVisibility());
    }

    /**
     * The down time and event time are both now, with no meta state. The event is recycled after
     * dispatch because obtain takes it from a shared pool.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Builds one gravity reading with only z set and posts it to every listener on the shadow
     * manager.
     */
    private static void flip(float z, long timestamp) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY))
                .setValues(new float[]{0, 0, z}).setTimestamp(timestamp).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** A view of the given type among the windows added to the window manager. */
    @SuppressWarnings("unchecked")
    static <T extends View> T window(Class<T> type) throws Exception {
        // WindowManagerGlobal and its mViews field are hidden framework members, so they are
        // reached by name and reflection. The method returns the first view of the type, or null
        // when no such view was added.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        for (View view : (List<View>) views.get(instance)) {
            if (type.isInstance(view)) {
                return (T) view;
            }
        }
        return null;
    }
}
