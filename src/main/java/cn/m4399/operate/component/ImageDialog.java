/*
 * Shows one image fullscreen on a black background by loading a generated HTML page into a
 * WebView. It closes on a tap or on the back button. The optional base URL is handed to the
 * WebView, so a relative image URL resolves against it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageDialog extends FullscreenDialog {

    /**
     * May be null; it is used only as the WebView's base URL.
     */
    private final String baseUrl;
    private final String imageUrl;

    public ImageDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    /**
     * The image sits in a full-height flex container, centred vertically. It takes the full width,
     * its height is capped, and object-fit contain keeps its aspect ratio.
     */
    @NonNull
    private String buildHtml(@NonNull String imageUrl) {
        // Escape the url so it cannot break out of the src attribute
        String src = imageUrl == null ? null : TextUtils.htmlEncode(imageUrl);
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + src + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void setupContent(@NonNull FrameLayout layout) {
        // Turns on standard Dialog cancelling here, although the parent builder passed
        // setCancelable2(false).
        setCancelable(true);
        WebView webView = new WebView(layout.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch event is consumed, so the page never scrolls or zooms. Lifting the
                // finger dismisses the dialog, so a single tap anywhere closes it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        };
        // A null MIME type falls back to text/html in WebView; the encoding and history URL are
        // left null as well.
        webView.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);
        layout.addView(webView);
    }

    @Override
    protected void onBackClicked() {
        dismiss();
    }
}
