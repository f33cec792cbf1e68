/*
 * Walks a layout XML resource and, for each start tag with an id, passes the parser to every
 * ResourceHelper claiming that id. Each helper can then read that element's attributes. Parse and
 * IO errors are printed and swallowed.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutParser {
    public void applyToLayout(int layoutId, ResourceHelper... helpers) {
        try {
            parseLayout(layoutId, helpers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the resource id from the first attribute named "id". Returns 0 when there is none or
     * its value is not a resource reference.
     */
    static int getIdAttribute(XmlResourceParser parser) {
        for (int i = 0, N = parser.getAttributeCount(); i < N; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void parseLayout(int layoutId, ResourceHelper... helper) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResourceIds.getResources().getXml(layoutId);
        try {
            // Helpers are called while the parser sits on the matching START_TAG, so they read
            // that element's attributes and nothing else.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // 获取 id
                    int resourceId = getIdAttribute(parser);
                    if (resourceId != 0) {
                        for (ResourceHelper target : helper) {
                            if (target.hasAttribute(resourceId)) {
                                target.applyAttributes(parser);
                            }
                        }
                    }
                }
                parser.next();
            }
        } finally {
            // The resource parser is closed even when parsing throws midway.
            parser.close();
        }
    }
}
