/*
 * Checks the static channel groups, then builds PayChannel objects from server-style JSON. It
 * tests amount limits given as a range or as a card list, the handy amounts offered, how an amount
 * resolves, and when a channel counts as in maintenance.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel rules: which channels this SDK pays with, the amounts each allows, maintenance windows. */
@RunWith(RobolectricTestRunner.class)
public class PayChannelRulesTest {
    @Test
    public void supportedChannels() {
        // Each of these nine ids must be supported. 161 below is a neighbour of 160 that must not
        // be.
        for (String id : new String[]{"0", "39", "54", "55", "77", "126", "136", "160", "222"}) {
            assertTrue(id, ChannelGroups.isSupportedChannel(id));
        }
        assertFalse(ChannelGroups.isSupportedChannel("161"));
        assertTrue(ChannelGroups.isMtChannel("160"));
        assertFalse(ChannelGroups.isMtChannel("0"));
        assertTrue(ChannelGroups.isLegacyChannel("54"));
        assertFalse(ChannelGroups.isLegacyChannel("126"));
    }

    @Test
    public void aRangeChannelAllowsEachAmountInItAndOffersItsHandyAmounts() throws Exception {
        // "1-500" allows both ends, as the checks on 1 and 500 show. "6,30" becomes the handy
        // amounts in order.
        PayChannel web = new PayChannel("126", new JSONObject().put("sdk_allow_money", "1-500")
                .put("sdk_hand_money", "6,30").put("stat", 1));
        assertTrue(web.isAllowed(1));
        assertTrue(web.isAllowed(500));
        assertFalse(web.isAllowed(501));
        // An amount of 0 resolves to 1, the bottom of the range.
        assertEquals(1, web.resolveAllowMoney(0, true));
        assertEquals(Arrays.asList(6, 30), web.getHandyMoney());
        // stat 1 means not in maintenance, whatever the window.
        assertFalse(web.inMaintenance);
    }

    @Test
    public void aCardChannelAllowsOnlyItsCardValues() throws Exception {
        // Card values keep the order given, 50, 10 and 20, not sorted.
        PayChannel card = new PayChannel("160", new JSONObject().put("sdk_allow_money", "50,10,20").put("stat", 1));
        assertTrue(card.isMoneyAllowed(20));
        assertFalse(card.isMoneyAllowed(15));
        assertEquals(Arrays.asList(50, 10, 20), card.getHandyMoney());
        // 30 is not a card value and resolves to 50, the only listed value above it. 60 is above
        // every value and gives -1.
        assertEquals(50, card.resolveMoney(30, true, false));
        assertEquals(-1, card.resolveMoney(60, true, false));
    }

    @Test
    public void aDisabledChannelIsInMaintenanceOnlyInsideItsWindow() throws Exception {
        // stat 0 with no window at all means the channel is in maintenance.
        JSONObject info = new JSONObject().put("sdk_allow_money", "1-500").put("stat", 0);
        assertTrue(new PayChannel("0", info).inMaintenance);
        // The same info object is changed in place, so each later case keeps the keys set before
        // it. The third case keeps the start time. A window that has already ended means no
        // maintenance.
        info.put("starttime", "2000-01-01 00:00:00").put("endtime", "2001-01-01 00:00:00");
        assertFalse(new PayChannel("0", info).inMaintenance);
        // An end time far ahead puts the present inside the window, so the channel is in
        // maintenance again.
        info.put("endtime", "2999-01-01 00:00:00");
        assertTrue(new PayChannel("0", info).inMaintenance);
    }
}
