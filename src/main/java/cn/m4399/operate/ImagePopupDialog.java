/*
 * Shows queued image popups one at a time, always taking the head of the shared static list
 * ImagePopups.popups as the current popup. initData shows the first image. showImage picks a
 * WebView for local GIF files or an ImageView for cached PNG bitmaps, then binds the close button
 * and a touch handler. Touching runs the popup's action and sets touched. The next loss of window
 * focus, or the close button, calls showNextOrDismiss, which drops the head and shows the next
 * popup. When the last popup goes, the list is cleared and the dialog is dismissed.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;

import org.json.JSONObject;

import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

/**
 * Shows the queued image popups one after another.
 */
class ImagePopupDialog extends WebDialog {
    /**
     * Set on a touch-down that launched an action and cleared in showNextOrDismiss. Focus loss
     * counts as "move on" only while this is set.
     */
    private boolean touched;

    public ImagePopupDialog(@NonNull Activity activity, String data, int themeId,
                            BaseDialog.DialogBuilder builder) {
        super(activity, data, themeId, builder);
        setOwnerActivity(activity);
    }

    private String wrapInHtml(String src) {
        return "<!DOCTYPE html>" +
                "<html><head>" +
                ("    <meta charset=\"UTF-8\">" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "    <title>img</title>") +
                "</head><body>" +
                ("    <img src=\"" + src + "\" style=\"width: 100%;height: 100%;\"/>") +
                "</body></html>";
    }

    @Override
    public void onResult2(String api, String result) {
    }

    /**
     * Reports the current head popup's id with the given event code. If the list is empty, get
     * throws, the catch swallows the error, and the event is still sent with an empty JSON object.
     */
    private void reportClick(int event) {
        JSONObject j = new JSONObject();
        try {
            j.put("id", ImagePopups.popups.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClickEventReporter.reportEvent(event, j.toString());
    }

    private void bindButtons(int id) {
        setInvisible(ResourceHelper2.getId("m4399_ope_special_shaped_iv_close"), true);
        setOnClick(ResourceHelper2.getId("m4399_ope_special_shaped_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reportClick(71);
                        showNextOrDismiss();
                    }
                });
        View target = findViewById(id);
        // Returns false, so the touch is not consumed. If the list has already emptied, the
        // handler dismisses instead of reading a missing head entry.
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ImagePopups.popups.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }

                    ActionLauncher.ActionInfo action = new ActionLauncher.ActionInfo();
                    action.parse(ImagePopups.popups.get(0).action);
                    ActionLauncher.launch(getOwnerActivity(), action);

                    reportClick(AppCheck.isGameCenterInstalled() ? 69 : 70);

                    // losing window focus after this moves on to the next popup
                    touched = true;
                }
                return false;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus lost without a prior touch, such as from a system overlay, leaves the current
        // popup showing.
        if (!hasFocus && touched) {
            showNextOrDismiss();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Reads the head entry directly, so the list must be non-empty before the dialog
        // initialises.
        showImage(ImagePopups.popups.get(0).image);
    }

    private void showImage(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }

        int button;
        // A GIF is used only when the link names an existing, non-empty local file. It is loaded
        // as a file URL inside a generated HTML page that stretches the image to fill the view.
        if (link.endsWith("gif") && new File(link).exists()
                && new File(link).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            View progressBar = webView.findViewById(ResourceHelper2.getId("m4399_smooth_progress_bar"));
            progressBar.setVisibility(View.GONE);

            WebView internal = webView.findViewById(ResourceHelper2.getId("m4399_native_webview"));
            internal.loadDataWithBaseURL(null, wrapInHtml("file://" + link), null, null, null);
            findViewById(ResourceHelper2.getId("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);

            button = ResourceHelper2.getId("m4399_native_webview");
        } else if (link.endsWith("png")) {
            if (ImagePopups.imageCache.getCachedBitmap(link) == null) {
                showNextOrDismiss();
                return;
            }
            webView.setVisibility(View.GONE);

            ImageView imageView = (ImageView) findViewById(ResourceHelper2.getId("m4399_ope_special_shaped_iv_pic"));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(ImagePopups.imageCache.getCachedBitmap(link));

            button = ResourceHelper2.getId("m4399_ope_special_shaped_iv_pic");
        } else {
            showNextOrDismiss();
            return;
        }

        // Runs again for every shown image, so the touch listener is attached to whichever view
        // now displays the image.
        bindButtons(button);
    }

    private void showNextOrDismiss() {
        touched = false;
        // With two or more entries, the head is removed and the new head is shown. For the last
        // entry, the list is cleared and dismiss is posted to the main looper, so it runs after
        // the current touch or focus callback returns.
        if (ImagePopups.popups.size() > 1) {
            ImagePopups.popups.remove(0);
            showImage(ImagePopups.popups.get(0).image);
        } else {
            ImagePopups.popups.clear();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
