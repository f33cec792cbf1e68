/*
 * Hosts the complaints web page in a translucent page with a navigation bar and closes it when the
 * page's script reports a committed complaint. The web view gets a ComplaintsJSHandler under the
 * script name "CommitComplaintsSuccess", and its listener calls finishActivity2 when the script
 * calls it. The bar's return arrow goes through interceptBack, one tool button calls goBack, and
 * the other sends the user center close broadcast and then finishes the host activity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.ui.base.NavigationBar;

/** Entrance to the complaints system. */
public class NavToolbarFragment extends BaseTranslucentPage {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        // Connects the script's commit call to closing this page, so a successful submission
        // leaves the complaints screen.
        handler.setListener(new ComplaintsJSHandler.CommitListener() {
            @Override
            public void onCommit() {
                finishActivity2();
            }
        });
        new NavigationBar(findView(ResourceHelper2.getId("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        interceptBack();
                    }
                }).setTitle(getTitle()).addTools(
                ResourceHelper2.getResId("m4399_ope_extension_nav_tools_iv_text"),
                new NavigationBar.NavButton(ResourceHelper2.getId("m4399_ope_id_iv_service"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goBack();
                            }
                        }),
                new NavigationBar.NavButton(ResourceHelper2.getId("m4399_ope_id_tv_to_game"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeWindow();
                            }
                        }));
    }

    /**
     * Returns without doing anything when the activity is gone. Otherwise it broadcasts close so
     * other pages and dialogs listening on the close filter shut as well, then finishes its own
     * activity directly.
     */
    private void closeWindow() {
        Activity activity = getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        UserCenterDialog.sendCloseBroadcast(activity);
        activity.finish();
    }
}
