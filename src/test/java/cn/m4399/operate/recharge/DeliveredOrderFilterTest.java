/*
 * Registers a game filter through OperateFacade2.notifyResult before init, then completes a coin
 * order the server already counts as paid. It checks three things: the filter ran once, it
 * received the order's pay id and mark, and no notification was posted.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.example.Example;

/** The game's filter of delivered orders sees each paid order first; declining it, the game delivers itself and the SDK posts no notification. */
@RunWith(RobolectricTestRunner.class)
public class DeliveredOrderFilterTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
        example.server.lintPrompt = false;
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void theGamesFilterSeesThePaidOrder() throws Exception {
        final List<OrderFinished> seen = new ArrayList<>();
        // The filter is registered before init; it records every order it is handed and returns
        // false for each one.
        OperateFacade2.notifyResult(new OperateFacade2.Filter() {
            @Override
            public boolean accept(OrderFinished order) {
                seen.add(order);
                // Returning false is the case under test, and with it the test expects zero
                // notifications.
                return false;
            }
        });
        example.savedUser("1001", "alice").run("init");
        example.server.markPaid("m014");
        example.run("pay:60元宝:6:m014", "click:m4399_ope_pay_view_confirm_text");
        // Exactly one call is expected; handing the same order over twice would make this 2.
        assertEquals(1, seen.size());
        assertEquals("pm014", seen.get(0).getPayId());
        assertEquals("m014", seen.get(0).getMark());
        // The Robolectric shadow of the notification manager counts posted notifications, so zero
        // means none was posted for the declined order.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }
}
