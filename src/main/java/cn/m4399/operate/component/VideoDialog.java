/*
 * Plays one video URL in a dialog through a WebView. setupContent builds an inline HTML page with
 * the escaped URL in an autoplaying video tag and loads it. The owner forwards onResume and
 * onPause so the WebView follows the host's lifecycle, and back dismisses the dialog.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class VideoDialog extends FullscreenDialog {
    /**
     * Null until setupContent runs, which is why both lifecycle methods check it.
     */
    public WebView webView;
    private final String videoUrl;

    public VideoDialog(@NonNull Context context, @NonNull String url) {
        super(context);
        this.videoUrl = url;
    }

    /**
     * Builds a page holding one autoplaying video, centered and fitted on black. & is escaped
     * first so the entities added later are not escaped twice; for example, a"b becomes a&quot;b.
     */
    @NonNull
    private String buildHtml(@NonNull String url) {
        // Escape the URL so it cannot break out of the src attribute
        final String safeUrl = String.valueOf(url)
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
        //language=HTML
        return "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    <title>fullscreen video</title>\n" +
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
            "        .video {\n" +
            "            max-height: 100%;\n" +
            "            width: 100%;\n" +
            "            object-fit: contain;\n" +
            "        }\n" +
            "    </style>\n" +
            "</head>\n" +
            "\n" +
            "<body>\n" +
            "    <div class=\"container\">\n" +
            "        <video class=\"video\" controls autoplay src=\"" + safeUrl + "\"></video>\n" +
            "    </div>\n" +
            "</body>\n" +
            "\n" +
            "</html>";
    }

    @Override
    protected void setupContent(@NonNull FrameLayout view) {
        setCancelable(true);
        webView = new WebView(view.getContext());

        WebSettings settings = webView.getSettings();
        // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets the autoplay
        // attribute start playback without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        final String htmlData = buildHtml(videoUrl);

        // A null MIME type defaults to text/html, and with a null base URL the page loads as
        // about:blank.
        webView.loadDataWithBaseURL(
            null,
            htmlData,
            null,
            null,
            null
        );

        view.addView(webView);
    }

    /**
     * Resumes the WebView paused by onPause; the owner must call both, since nothing here invokes
     * them.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Back closes the dialog outright instead of navigating back inside the WebView.
     */
    @Override
    protected void onBackClicked() {
        dismiss();
    }

    /**
     * Pauses the WebView while the host is paused; does nothing before setupContent has run.
     */
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }
}
