/*
 * Turns a PrivacyClauses setup into the agreement text for the number-authorization page and keeps
 * the styling read from xml attributes. applyConfig fills text, the operator and app colors and
 * the ordered list of app links, while setAttribute fills text size, text color and tag color. The
 * getters then fall back to the tag color when a block color equals NO_COLOR, and look up link
 * names and urls by their position in the list.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 号码授权页协议属性，包括通过 xml 适配的属性以及整段协议属性。
 */
class CmPrivacyAttr extends ResourceHelper {
    /**
     * app 的自定义协议
     */
    private final List<PrivacyClauses.PrivacyLink> privacyPairs = new ArrayList<>();
    /**
     * 完整的协议提示
     */
    String text;
    /**
     * 完整的协议提示字体大小
     */
    int textSize;
    /**
     * 完整的协议提示字体颜色
     */
    int textColor;
    /**
     * 运营商协议段字体颜色
     */
    private int opColor = android.R.color.transparent;
    /**
     * 用于手动配置的颜色标记
     */
    private int tagColor;
    /**
     * 应用的隐私协议字体颜色
     */
    private int apColor = android.R.color.transparent;

    private static final int NO_COLOR = android.R.color.transparent;

    /**
     * Each item adds one format argument in clause order. An operator block uses a fixed
     * placeholder name instead of its own, and only PrivacyLink items enter privacyPairs. With
     * several links, apColor ends up as the last link's getResId value.
     */
    public void applyConfig(PrivacyClauses clauses) {
        PrivacyClauses.PrivacyItem[] allPrivacies = clauses.getResId();
        String[] privaciesName = new String[allPrivacies.length];
        for (int i = 0; i < allPrivacies.length; i++) {
            final PrivacyClauses.PrivacyItem privacy = allPrivacies[i];
            final boolean isOperatorBlock = privacy instanceof PrivacyClauses.OperatorPrivacy;
            privaciesName[i] = isOperatorBlock ? "$$运营商条款$$"
                    : privacy.getName();
            if (isOperatorBlock) {
                opColor = privacy.getResId();
            } else if (privacy instanceof PrivacyClauses.PrivacyLink) {
                apColor = privacy.getResId();
                privacyPairs.add((PrivacyClauses.PrivacyLink) privacy);
            }
        }

        // A non-null getUrl is used as the format pattern, with the names array spread as varargs:
        // a pattern "%s and %s" with names {A, B} gives "A and B".
        text = clauses.getUrl() != null
                ? String.format(clauses.getUrl(), privaciesName)
                : ResourceHelper2.formatString(clauses.getName(), privaciesName);
    }

    @Override
    void setAttribute(String attrResName, String attrValue, int attrResType) {
        if ("textColor".equals(attrResName)) {
            textColor = resolveColor(attrValue, 0x66000000);
        } else if ("textSize".equals(attrResName)) {
            textSize = resolveSp(attrValue, 12);
        } else if ("tag".equals(attrResName)) {
            tagColor = resolveColor(attrValue, 0xff0090FF);
        }
    }

    @Override
    boolean hasAttribute(int hashedAttrResId) {
        // Claims only the resource id looked up for ct_auth_privacy_text.
        return ResourceHelper2.getId("ct_auth_privacy_text") == hashedAttrResId;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    /**
     * 未设置运营商协议颜色时使用 tag 颜色
     */
    int getOpColor() {
        // opColor starts as NO_COLOR, so if no operator block was ever applied, the tag color is
        // returned.
        return opColor == NO_COLOR ? tagColor : opColor;
    }

    String getPrivacyName(int index) {
        // Indexes follow the order links were added in applyConfig; any index out of range,
        // including a negative one, gives an empty string.
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getName();
        }
        return "";
    }

    /**
     * 未设置应用协议颜色时使用 tag 颜色
     */
    int getApColor() {
        return apColor == NO_COLOR ? tagColor : apColor;
    }

    String getPrivacyValue(int index) {
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getUrl();
        }
        return "";
    }
}
