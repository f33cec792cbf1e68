/*
 * Records the drawable id for the loading icon view that hasAttribute matches, falling back to a
 * bundled drawable when none is given.
 */
package cn.m4399.operate;

class LoadingIconSetter extends ResourceHelper {
    int iconId;

    @Override
    void setAttribute(String name, String value, int id) {
        if ("src".equals(name)) {
            iconId = id;
        }

        // The fallback also applies when the call is for another attribute and no icon has been
        // recorded yet, or when src gave id 0.
        if (iconId == 0) {
            this.iconId = ResIds.drawable("ct_account_login_loading_icon");
        }
    }

    @Override
    boolean hasAttribute(int id) {
        return ResIds.id("ct_account_login_loading") == id;
    }
}
