/*
 * Collects a privacy checkbox's size and its unchecked and checked images from the layout
 * attributes of one view id.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

final class PrivacyCheckBox extends ResourceHelper {
    int width;
    int height;
    String uncheckedImage;
    String checkedImage;

    @Override
    void setAttribute(String name, String value, int resId) {
        // Width and height go through resolveDip with 14 as its second argument; attribute names
        // other than these three are ignored.
        if ("layout_width".equals(name)) {
            width = resolveDip(value, 14);
        } else if ("layout_height".equals(name)) {
            height = resolveDip(value, 14);
        } else if ("button".equals(name)) {
            final StateDrawableParser parser = new StateDrawableParser();
            // The button attribute's state drawable is parsed together with two image names; its
            // false state becomes the unchecked image and its true state the checked one.
            parser.parse(
                    resId,
                    "ct_account_auth_privacy_uncheck",
                    "ct_account_auth_privacy_checked"
            );
            // Saves the states of the checkbox.
            this.uncheckedImage = parser.falseValue;
            this.checkedImage = parser.trueValue;
        }
    }

    @Override
    boolean hasAttribute(int records) {
        // Matches only the record equal to the ct_auth_privacy_checkbox view id.
        return ResourceIds.viewId("ct_auth_privacy_checkbox") == records;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + uncheckedImage + '\'' +
                ", imgChecked='" + checkedImage + '\'' +
                '}';
    }
}
