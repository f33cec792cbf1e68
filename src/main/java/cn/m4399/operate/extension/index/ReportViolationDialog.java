/*
 * Hosts a violation-report web page inside a user-center style dialog with a native title bar.
 * During initData the dialog exposes itself to the page's JavaScript, starts an asynchronous
 * request for customer-service settings and builds the navigation bar. The service icon stays
 * hidden until that request returns a customer block. The page pulls its context by calling arg()
 * and closes the dialog through onCommitSuccess(). The fields entryUrl and customerConfig are
 * written by the request callback and read by the service button.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends UserCenterDialog {
    /**
     * Shown as the navigation bar title.
     */
    private final String title;
    /**
     * Merged after the fixed keys into the JSON that arg() hands to the page; may be null, in
     * which case only the fixed keys are sent.
     */
    private final Map<String, String> extraParams;
    /**
     * Set by the config request callback together with entryUrl; both stay null until a response
     * carrying a customer object arrives.
     */
    private JSONObject customerConfig;
    private static final String CONF_URL = "https://m.api.example/openapiv2/conf.html";
    private String entryUrl;

    public ReportViolationDialog(@NonNull Activity context, Map<String, String> extraParams, String title, String url) {
        super(context, false, url, 0);
        this.extraParams = extraParams;
        this.title = title;
    }

    @Override
    protected void initData() {
        super.initData();

        // The same object is registered under two names, so the page can reach arg() and
        // onCommitSuccess() through either one.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");

        // preload service url and config
        loadCustomerService();

        // The back arrow acts like the system back key; the two tool buttons open customer service
        // and close the dialog to return to the game.
        new NavigationBar(findViewById(ResourceHelper2.id("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportViolationDialog.this.onBackPressed();
                    }
                })
                .setTitle(title)
                .addTools(
                        ResourceHelper2.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavButton(
                                ResourceHelper2.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        /* Open customer service */
                                        if (SdkCore.getInstance().getLaunchInfo().customer.switched) {
                                            // Opens only when the launch info has customer service
                                            // switched on, using the address and config stored by
                                            // loadCustomerService.
                                            new ServiceLauncher().openCustomerService(getOwnerActivity(), entryUrl, customerConfig);
                                        }
                                    }
                                }
                        ),
                        new NavigationBar.NavButton(
                                ResourceHelper2.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeDialog();
                                    }
                                }
                        )
                );

        // force to hide the customer service icon, it will be
        // rendered visible after the service url and config loaded.
        setVisible(ResourceHelper2.id("m4399_ope_id_iv_service"), false);
    }

    /**
     * Adds func=customer and the user's state to the map returned by getSavedPair, then posts it
     * to the config endpoint. The response arrives asynchronously, after initData has already
     * hidden the service icon.
     */
    private void loadCustomerService() {
        final Map<String, String> pairs = SdkCore.getInstance().getSavedPair();
        pairs.put("func", "customer");
        pairs.put("state", SdkCore.getInstance().getUser().state);

        ApiRequest.post().setUrl(CONF_URL)
                .addBodyParams(pairs)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Any failure or a code other than 200 leaves the icon hidden and both
                        // fields unset.
                        if (!result.isSuccess() || result.getCode() != 200) {
                            return;
                        }
                        JSONObject config = result.getData().getData();
                        JSONObject customer = config.optJSONObject("customer");
                        // Without a customer object nothing changes. With one, the icon becomes
                        // visible, and its enter_url and config are kept for the service button.
                        if (customer != null) {
                            setVisible(ResourceHelper2.id("m4399_ope_id_iv_service"), true);
                            entryUrl = customer.optString("enter_url");
                            customerConfig = customer.optJSONObject("config");
                        }
                    }
                });

    }

    @JavascriptInterface
    @Keep
    public String arg() {
        // Starts empty, so a JSON error returns an empty string rather than partial output.
        String complaintInfo = "";
        try {
            // For example, extraParams holding role=r1 yields
            // {"game_key":"k","state":"s","role":"r1"}. Extra keys follow game_key and state in
            // the map's iteration order.
            JSONStringer json = new JSONStringer().object();
            String gameKey = OperateSdk4.getInstance().getAccountCallback().getGameKey();
            json.key("game_key").value(gameKey);
            String uin = SdkCore.getInstance().getUser().state;
            json.key("state").value(uin);
            if (null != extraParams) {
                for (String ex : extraParams.keySet()) {
                    json.key(ex).value(extraParams.get(ex));
                }
            }
            json.endObject();
            complaintInfo = json.toString();
        } catch (JSONException ignore) {
        }
        return complaintInfo;
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Called by the page after a complaint is submitted, so a successful submission closes the
        // dialog.
        closeDialog();
    }
}
