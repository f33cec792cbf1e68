/*
 * Reads a selector XML resource and records the drawable resource names of its state_checked false
 * and true items in falseValue and trueValue. parse walks every event in turn. Tags without
 * state_checked are skipped, and a later matching item overwrites an earlier one.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

class StateDrawableParser {
    String trueValue;
    String falseValue;

    private String getCheckedState(XmlResourceParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            if ("state_checked".equals(attrName)) {
                return parser.getAttributeValue(i);
            }
        }
        // The empty string marks a tag without state_checked, which parse skips.
        return "";
    }

    private String getDrawablePath(XmlResourceParser parser, String defaultData) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            if ("drawable".equals(attrName)) {
                // 0 is the default when the attribute holds no resource id.
                int drawableId = parser.getAttributeResourceValue(i, 0);
                return ResourceHelper.getResourceName(drawableId, defaultData);
            }
        }
        // When the item has no drawable attribute, the caller's default is used.
        return defaultData;
    }

    void parse(int id, String defaultFalse, String defaultTrue) {
        XmlResourceParser xmlRes = null;
        try {
            xmlRes = ResourceHelper2.getResources().getXml(id);
            // A state with no matching item leaves its field unchanged.
            while (xmlRes.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xmlRes.getEventType() == XmlResourceParser.START_TAG) {
                    String state = getCheckedState(xmlRes);
                    if ("false".equals(state)) {
                        falseValue = getDrawablePath(xmlRes, defaultFalse);
                    } else if ("true".equals(state)) {
                        trueValue = getDrawablePath(xmlRes, defaultTrue);
                    }
                }
                xmlRes.next();
            }
        } catch (Throwable e) {
            // Any failure sets both values to the defaults.
            e.printStackTrace();
            falseValue = defaultFalse;
            trueValue = defaultTrue;
        } finally {
            if (xmlRes != null) {
                // Closed on every path, including failures.
                xmlRes.close();
            }
        }
    }
}
