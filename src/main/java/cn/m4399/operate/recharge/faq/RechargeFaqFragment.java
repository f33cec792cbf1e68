/*
 * Opens the recharge FAQ as an HTML page and adds a navigation-bar entry that leads to the payment
 * history. showFaq gives the HTML builder the FAQ URL from the SDK config, with this class as the
 * fragment class, and then reports a click. initViews adds the history tool, which shows a
 * PayHistoryFragment from this page.
 */
package cn.m4399.operate.recharge.faq;

import android.view.View;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.recharge.history.PayHistoryFragment;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.HtmlFragment;

/**
 * Recharge FAQ page, with an entry to the payment history.
 */
public class RechargeFaqFragment extends BaseTranslucentPage {
    public static void showFaq(AbsActivity activity) {
        HtmlFragment.newBuilder()
                .setEntryUrl(RechargeManager.getInstance().getSdkConfig().commonProblemUrl)
                .setFragmentClass(RechargeFaqFragment.class)
                .setNavigation(0)
                .setTitleRes(ResourceIds.stringId("m4399_ope_pay_faq_fragment_title"))
                .setProgressStyle2(1)
                .applyTo(activity, true);
        ClickEventReporter.reportClick(102);
    }

    @Override
    protected void initViews() {
        // The base setup runs first, and the history tool is then added to navBar.
        super.initViews();
        // The tool's click shows a new PayHistoryFragment each time, passing true to showFragment.
        navBar.addTool(ResourceIds.resourceId("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new PayHistoryFragment(), true);
            }
        });
    }
}
