package cn.m4399.operate;

import cn.m4399.operate.account.login.UnionLoginManager;

/**
 * The privacy consent text of the one-key login: a format (a string or a string resource) whose
 * placeholders take the items' names in order.
 */
public class PrivacyClauses {
    private final String format;
    private final int formatRes;
    private final PrivacyItem[] items;

    public PrivacyClauses(String format, PrivacyItem[] items) {
        this.format = format;
        this.formatRes = 0;
        this.items = items;
    }

    public PrivacyClauses(int formatRes, PrivacyItem[] items) {
        this.format = null;
        this.formatRes = formatRes;
        this.items = items;
    }

    /**
     * 0 when the clauses can be shown: every item is set and the operator's own terms are among
     * them; otherwise the id of the message that tells why.
     */
    public int getErrorMessageId() {
        boolean hasOperator = false;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] == null) {
                return ResourceIds.getStringId("m4399_login_error_privacy_clauses");
            }
            hasOperator |= items[i] instanceof OperatorPrivacy;
        }
        return hasOperator ? 0 : ResourceIds.getStringId("m4399_login_error_privacy_clauses");
    }

    /**
     * The items, in placeholder order.
     */
    public PrivacyItem[] getResId() {
        return items;
    }

    /**
     * The format string, or null when the format is a string resource.
     */
    public String getUrl() {
        return format;
    }

    /**
     * The format's string resource, 0 when the format is a string.
     */
    public int getName() {
        return formatRes;
    }

    public static class PrivacyItem {
        private final String name;
        private final int color;

        public PrivacyItem(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        /**
         * The text colour, 0 for the text's own.
         */
        public int getResId() {
            return color;
        }
    }

    public static class PrivacyLink extends PrivacyItem {
        private final String url;

        public PrivacyLink(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "PrivacyLink{" + getName() + ", " + getUrl() + '}';
        }
    }

    /**
     * The terms of the carrier whose SDK serves the login; name and page follow the chosen
     * provider ("Ct…", "Cu…" or "Cm…").
     */
    public static class OperatorPrivacy extends PrivacyLink {
        public OperatorPrivacy(int color) {
            super(null, color, null);
        }

        private static String carrier() {
            CarrierAuthProvider service = UnionLoginManager.getInstance().getService();
            String type = service == null || service.getToken() == null ? "" : service.getToken();
            return type.startsWith("Ct") ? "ct" : type.startsWith("Cu") ? "cu" : "cm";
        }

        @Override
        public String getName() {
            return ResourceIds.getString(ResourceIds.getStringId("m4399_login_privacy_name_" + carrier()));
        }

        @Override
        public String getUrl() {
            String carrier = carrier();
            return ResourceIds.getString(ResourceIds.getStringId("m4399_login_privacy_protocol_"
                    + ("cu".equals(carrier) ? "unicom" : carrier)));
        }
    }
}
