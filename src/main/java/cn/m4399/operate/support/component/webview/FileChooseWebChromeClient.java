/*
 * Adds file picking to the AlWebView chrome client by starting a chooser through the HtmlFragment
 * and handing the picked content back to the page. On API 21 and later the WebView calls
 * onShowFileChooser, which holds a multi-URI callback under REQUEST_SELECT_FILE. Older WebViews
 * call an openFileChooser overload, which holds a single-URI callback under
 * FILE_CHOOSER_RESULT_CODE. The fragment must forward its onActivityResult here, where the waiting
 * callback is answered and cleared.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ResourceIds;

/**
 * The {@link WebChromeClient} add file choose action for {@link AlWebView}
 */
@Keep
public class FileChooseWebChromeClient extends AlWebView.WebViewChromeClient {

    private static final int REQUEST_SELECT_FILE = 100;
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;
    private final HtmlFragment htmlFragment;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    /**
     * Targets the file manager package with an image type. Returns true once the activity starts
     * and false if starting it throws.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch follows the running API level, not the request code. On 21 and later only
        // REQUEST_SELECT_FILE results are handled; below it, only FILE_CHOOSER_RESULT_CODE
        // results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == REQUEST_SELECT_FILE){
                if (uploadMessageArray != null) {
                    // parseResult gives null on a cancelled pick, and that null is still
                    // delivered, which cancels the page's request.
                    uploadMessageArray.onReceiveValue(
                            FileChooserParams.parseResult(resultCode, data));
                    uploadMessageArray = null;
                }
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null == uploadMessage) {
                    return;
                }
                // A cancelled pick or missing data sends null, which cancels the request.
                Uri result =
                        data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
            filePathCallback, FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (uploadMessageArray != null) {
            // A previous request still waiting is cancelled with null before the new callback
            // takes its place.
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // No app can handle the chooser intent, so the callback is dropped and false is
            // returned; the WebView must then not receive a value through it.
            uploadMessageArray = null;
            AppNavigator.showToast(ResourceIds.string("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    /**
     * Matches a signature that older WebViews look up by name.
     */
    protected void openFileChooser(ValueCallback<Uri> valueCallback) {
        uploadMessage = valueCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Always asks for images whatever acceptType and capture say. The request code routes the
     * result to the single-URI branch of onActivityResult.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
                                   String capture) {
        uploadMessage = valueCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
