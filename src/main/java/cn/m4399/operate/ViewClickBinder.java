/*
 * Attaches click listeners from an array of button specs to views inside a container, either a
 * given ViewGroup or the one named by a resource id in an activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewClickBinder {
    public static void bindExtendItems(Activity activity, OperateConfigBuilder.ButtonSpec[] buttonSpecs) {
        ViewGroup container = (ViewGroup) activity.findViewById(ResourceIds.getId("ct_account_extend_view_container"));
        bindClickListeners(container, buttonSpecs);
    }

    public static boolean bindClickListeners(ViewGroup container, OperateConfigBuilder.ButtonSpec[] buttonSpecs) {
        // Returns false only when the container is missing or there are no specs; otherwise true,
        // even if no view was found.
        if (null != container && null != buttonSpecs && buttonSpecs.length > 0) {
            for (OperateConfigBuilder.ButtonSpec buttonSpec : buttonSpecs) {
                View view = container.findViewById(buttonSpec.id);
                // Specs whose view isn't in the container or that have no listener are skipped.
                if (null != view && null != buttonSpec.listener) {
                    // Views that aren't clickable by default, such as plain layouts, are made
                    // focusable and clickable so the listener receives taps.
                    view.setFocusable(true);
                    view.setClickable(true);
                    view.setOnClickListener(buttonSpec.listener);
                }
            }
            return true;
        }
        return false;
    }
}
