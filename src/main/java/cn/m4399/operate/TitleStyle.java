/*
 * Reads the text size and color of the webview title view from a layout XML file. parseLayout
 * walks the start tags, and for a tag whose id passes hasAttribute it calls the inherited
 * applyAttributes; setAttribute stores the textSize and textColor values. Both fields stay 0 until
 * a matching attribute is seen.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 使用 PrivacyActivity 中的标题和主题
 */
class TitleStyle extends ResourceHelper {
    // 活动页用来创建 Webview 的 UI 样式
    int titleSize;
    int titleColor;

    @Override
    void setAttribute(String name, String value, int attr) {
        // Other attribute names are ignored. The values are resolved with 16 and 0xff333333 as
        // second arguments.
        if ("textSize".equals(name)) {// sp
            titleSize = resolveSp(value, 16);
        } else if ("textColor".equals(name)) {
            titleColor = resolveColor(value, 0xff333333);
        }
    }

    /**
     * Title 样式
     *
     * @param resId view id
     * @return whether the view is the webview title
     */
    @Override
    boolean hasAttribute(int resId) {
        int webviewTitleId = ResourceHelper2.getId("ct_account_webview_title");

        return resId == webviewTitleId;
    }

    @Override
    @NonNull
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleSize +
                ", titleTvColor=" + titleColor +
                '}';
    }

    /**
     * 读取布局文件 XML 中的样式
     *
     * @param layoutFile 布局文件
     */
    void parseLayout(int layoutFile) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResourceHelper2.getResources().getXml(layoutFile);
        try {
            int eventType = parser.getEventType();
            // Tags with no id attribute (id 0) are skipped. The finally block closes the parser
            // even when next() throws.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    int id = LayoutParser.getIdAttribute(parser);

                    if (id != 0 && hasAttribute(id)) {
                        applyAttributes(parser);
                    }
                }

                eventType = parser.next();
            }
        } finally {
            parser.close();
        }
    }

    /**
     * Prints and swallows both parse exceptions, so the fields keep whatever was set before the
     * failure.
     */
    void parseLayoutSafely(int layoutFile) {
        try {
            parseLayout(layoutFile);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
