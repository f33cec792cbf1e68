/*
 * Collects layout ids, sizes, padding, a privacy link and buttons for screen layouts and a privacy
 * dialog, plus extra string pairs through ParamMap. The constructor resolves default layout and
 * string ids by resource name. Every setter returns the builder for chaining, and the getters read
 * the values back. buildPrivacyLink fills in a default privacy link on its first call and keeps
 * it, so the app name should be set before it runs.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import java.util.Map;

public class OperateConfigBuilder extends ParamMap {

    private String appName;
    private int width, height;
    private int authActivityId;
    private int privacyDialogId;
    private int privacyWebViewId;
    private boolean checkedByDefault;
    private int appNameId;
    private int padTop;
    private int widthSpec;
    private PrivacyClauses privacyLink;
    private ButtonSpec[] buttons;
    private int titleId;

    public OperateConfigBuilder() {
        // Defaults are looked up by resource name; the checkbox starts unchecked until
        // setCheckedByDefault is called.
        appNameId = ResourceHelper2.findStringId("ct_account_default_app_name");

        authActivityId = ResourceHelper2.findLayoutId("ct_account_auth_activity");
        checkedByDefault = false;

        privacyDialogId = ResourceHelper2.findLayoutId("ct_account_privacy_dialog");
        privacyWebViewId = ResourceHelper2.findLayoutId("ct_account_privacy_webview_activity");

    }

    public OperateConfigBuilder setTitleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    /**
     * @param width  The width of the dialog
     * @param height The height of the dialog
     * @return this
     */
    public OperateConfigBuilder setSize(int width, int height) {
        // The width goes into widthSpec, read by getWidthSpec; the width field holds the bottom
        // padding instead.
        this.widthSpec = width;
        this.height = height;
        return this;
    }

    public OperateConfigBuilder setPrivacyLink(PrivacyClauses privacyLink) {
        this.privacyLink = privacyLink;
        return this;
    }

    public OperateConfigBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public OperateConfigBuilder setCheckedByDefault(boolean checkedByDefault) {
        this.checkedByDefault = checkedByDefault;
        return this;
    }

    public OperateConfigBuilder setButtons(ButtonSpec... buttons) {
        this.buttons = buttons;
        return this;
    }

    public int getPrivacyDialogId() {
        return privacyDialogId;
    }

    public int getPadTop() {
        return padTop;
    }

    public int getWidthSpec() {
        return widthSpec;
    }

    public PrivacyClauses buildPrivacyLink() {
        if (privacyLink == null) {
            // A null or empty appName falls back to the string resource appNameId, so setAppNameId
            // also affects the default link.
            String appNameValue = TextUtils.isEmpty(appName) ? ResourceHelper2.getString(appNameId) : appName;
            // The default link has two items: the operator privacy entry and an entry titled with
            // the app name.
            privacyLink = new PrivacyClauses(ResourceHelper2.findStringId("ct_account_fmt_link_privacy_activity"),
                    new PrivacyClauses.PrivacyItem[]{
                            new PrivacyClauses.OperatorPrivacy(0),
                            new PrivacyClauses.PrivacyItem(appNameValue, 0),
                    });
        }
        return privacyLink;
    }

    public int getPadBottom() {
        // Returns the bottom edge stored by setPadding, which writes it into the width field.
        return width;
    }

    public int getPrivacyWebViewId() {
        return privacyWebViewId;
    }

    public boolean isCheckedByDefault() {
        return checkedByDefault;
    }

    public int getHeight() {
        return height;
    }

    public int getAppNameId() {
        return appNameId;
    }

    public int getTitleId() {
        return titleId;
    }

    /**
     * @param topEdge    The top edge of the dialog
     * @param bottomEdge The bottom edge of the dialog
     * @return this
     */
    public OperateConfigBuilder setPadding(int topEdge, int bottomEdge) {
        this.padTop = topEdge;
        // The bottom edge is kept in width so that getPadBottom can return it.
        this.width = bottomEdge;
        return this;
    }

    public OperateConfigBuilder setAppNameId(int appNameId) {
        this.appNameId = appNameId;
        return this;
    }

    /**
     * Overridden only to narrow the return type, so put can be chained with the other setters.
     */
    @Override
    public OperateConfigBuilder put(String k, String v) {
        super.put(k, v);
        return this;
    }

    @Override
    public OperateConfigBuilder putAll(Map<String, String> map) {
        super.putAll(map);
        return this;
    }

    public OperateConfigBuilder setPrivacyDialogId(int privacyDialogId) {
        this.privacyDialogId = privacyDialogId;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ButtonSpec[] getButtons() {
        return buttons;
    }

    public int getAuthActivityId() {
        return authActivityId;
    }

    public OperateConfigBuilder setAuthActivityId(int authActivityId) {
        this.authActivityId = authActivityId;
        return this;
    }

    public OperateConfigBuilder setPrivacyWebViewId(int privacyWebViewId) {
        this.privacyWebViewId = privacyWebViewId;
        return this;
    }

    public boolean hasNoButtons() {
        // True for both a null array and an empty one, for example after setButtons() is called
        // with no arguments.
        return buttons == null || buttons.length <= 0;
    }

    /**
     * Pairs a view id with the click listener meant for it.
     */
    public static final class ButtonSpec {

        public final int id;
        public final View.OnClickListener listener;

        public ButtonSpec(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
