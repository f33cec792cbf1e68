package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;
import cn.m4399.operate.recharge.history.OrderDbModel;
import cn.m4399.operate.recharge.history.OrderHistoryDb;

/** Pay history: a pending order is kept in SQLite; the history page asks the server again (abnormal-order check) and shows the new status. */
@RunWith(RobolectricTestRunner.class)
public class PayHistoryTest {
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
    public void thePendingOrderIsCheckedAgainAndKept() throws Exception {
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m011", "click:m4399_ope_pay_channel_expander",
                "item:m4399_ope_pay_channel_list:3", "click:m4399_ope_pay_view_confirm_text",
                "url:" + example.server.url("/api.php?ac=display&porder=pm011"), "wait:2000");
        example.server.markPaid("m011");
        example.run("click:m4399_ope_pay_history_entry");
        assertNotNull(example.line("toast 1笔订单状态已更新"));
        assertEquals("pm011", ((TextView) example.find("m4399_ope_pay_history_tv_pid")).getText().toString());
        // A long press on the footer below the one order, as the list reports it, copies nothing.
        ListView list = (ListView) example.find("m4399_ope_pay_history_record_list");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // What a restart opens: the history file, with the order's new status.
        OrderDbModel[] kept = new OrderHistoryDb().getAllOrders();
        assertEquals(1, kept.length);
        assertEquals("pm011", kept[0].payId);
        assertEquals(0, kept[0].status);
    }
}
