/*
 * Opens customer service pages in OperateActivity. openCustomerService packs a title, navigation,
 * orientation and alternate link into the entry URL behind the sdk_54kf marker. UrlLauncher.show
 * unpacks any URL carrying that marker, picks the fragment and the URL to load, reports a click
 * and starts the activity. Static fields carry the orientation and VIP flag between these calls.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.HtmlFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ServiceLauncher extends BaseTranslucentPage {
    /**
     * Set only when openCustomerService receives a JSON object; otherwise the value from an
     * earlier call stays.
     */
    private static boolean customerVip;

    public static UrlLauncher builder() {
        return new UrlLauncher();
    }

    public void openCustomerService(Activity activity, String url, JSONObject object) {
        String title = ResourceIds.string(ResourceIds.stringId("m4399_ope_index_customer_service_web_title"));
        int navigation = 0;
        if (null != object) {
            title = object.optString("title", title);
            navigation = object.optInt("navigation");
            // For example, base U with orientation 1 and alternate link L becomes
            // U?sdk_54kf&orientation=1&alternate_link=L. L is percent-encoded, so its own question
            // marks and ampersands stay inside that one value.
            url += "?" + SDK_KF_MARK + "&orientation=" + object.optString("orientation") + "&" + ALTERNATE_LINK_KEY + "=" + Uri.encode(object.optString(ALTERNATE_LINK_KEY));
            customerVip = object.optBoolean("customer_vip");
        }

        builder()
                .setFragmentClass(CustomerServiceInputFragment.class)
                .setTitle(title)
                .setNavigation(navigation)
                .setEntryUrl(url)
                .show(activity, OperateActivity.class);
    }

    public static class UrlLauncher extends HtmlFragment.HtmlFragmentBuilder {
        private Map<String, String> parseQuery(String url) {
            Map<String, String> params = new HashMap<>();
            // Everything before ?sdk_54kf is kept as url. Query keys are put afterwards, so a
            // query key named url would replace it. getQueryParameter returns decoded values.
            String realUrl = url.split("\\?" + SDK_KF_MARK)[0];
            params.put("url", realUrl);

            Uri parse = Uri.parse(url);
            final Set<String> queryParameterNames = parse.getQueryParameterNames();
            for (String key : queryParameterNames) {
                params.put(key, parse.getQueryParameter(key));
            }
            return params;
        }

        @Override
        public void show(Activity activity, Class<? extends AbsActivity> hostActivity) {
            String orig = args.getString(ENTRY_URL_KEY2);

            // Customer service use ics
            boolean useIcs = false;
            // Reset on every show, so a URL without the marker keeps no orientation from an
            // earlier launch.
            ServiceLauncher.orientation = "";
            if (!TextUtils.isEmpty(orig) && orig.contains(SDK_KF_MARK)) {
                Map<String, String> configs = parseQuery(orig);
                // Below Android 6.0 with a non-empty alternate link, that link becomes the entry
                // URL and the builder's own fragment class is kept. Otherwise the marker-free URL
                // is loaded in CustomerServiceFragment.
                if (DeviceInfo.sdkInt < Build.VERSION_CODES.M && !TextUtils.isEmpty(configs.get(ALTERNATE_LINK_KEY))) {
                    args.putString(ENTRY_URL_KEY2, configs.get(ALTERNATE_LINK_KEY));
                } else {
                    args.putString(ENTRY_URL_KEY2, configs.get("url"));
                    useIcs = true;
                    // Navigation is copied only when it is an optional minus sign followed by
                    // digits.
                    if (!TextUtils.isEmpty(configs.get("navigation")) && configs.get("navigation").matches("-?\\d+")) {
                        args.putInt(NAVIGATION_KEY2, Integer.parseInt(configs.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(configs.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", configs.get("title"));
                    }
                    ServiceLauncher.orientation = configs.get("orientation");
                }
            }
            // The click code is 61 on the ics path with the VIP flag, 100 on the ics path without
            // it, and 98 otherwise.
            ClickEventReporter.reportClick(useIcs ? ServiceLauncher.customerVip ? 61 : 100 : 98);

            AbsActivity.builder(activity, hostActivity)
                    .setEntryFragment(useIcs ? CustomerServiceFragment.class : fragmentClass)
                    .setArgs(args)
                    .start();
        }
    }

    public static final String SDK_KF_MARK = "sdk_54kf";
    public static String orientation;
    private static final String ENTRY_URL_KEY2 = "HtmlFragment.KEY_ENTRY_URL";
    private static final String NAVIGATION_KEY2 = "HtmlFragment.KEY_NAVIGATION";
    private static final String ALTERNATE_LINK_KEY = "alternate_link";

}
