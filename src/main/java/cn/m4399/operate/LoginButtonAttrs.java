/*
 * Collects the login button's height, margins and background name from the layout element with id
 * ct_account_login_btn. It is filled one attribute at a time, with the top margin derived from a
 * quarter of the screen height.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

class LoginButtonAttrs extends ResourceHelper {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String backgroundRes;

    @Override
    void setAttribute(String name, String value, int resourceId) {
        if ("layout_height".equals(name)) {
            // resolveDip receives the XML value along with 42, and the other dimension attributes
            // follow the same pattern.
            height = resolveDip(value, 42);
        } else if ("background".equals(name)) {
            backgroundRes = getResourceName(resourceId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            int appLogoMargin = resolveDip(value, ResourceIds.getDimen(ResourceIds.getDimenId("ct_margin_top_app_logo")));
            // The top margin is a quarter screen plus the logo margin plus 48. For example, a
            // screenHeight of 1920 and a logoMargin of 30 give 480 + 30 + 48 = 558.
            marginTop = screenHeight >> 2;
            marginTop += appLogoMargin + 48;
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = resolveDip(value, 20);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = resolveDip(value, 20);
        }
        // Checked after every attribute. Until layout_marginTop arrives, it holds a quarter screen
        // plus 84, for example 480 + 84 = 564 at 1920. A later layout_marginTop overwrites it.
        if (marginTop == 0) {
            marginTop = (screenHeight >> 2) + 84;
        }
    }

    @Override
    public boolean hasAttribute(int resId) {
        return ResourceIds.getId("ct_account_login_btn") == resId;
    }

    @NonNull
    @Override
    public String toString() {
        return "LoginButtonAttrs{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + backgroundRes + '\'' +
                '}';
    }
}
