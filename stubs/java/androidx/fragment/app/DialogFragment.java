// Stands in for androidx.fragment.app.DialogFragment: a Fragment whose platform host shows it in a dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Only these members exist here; androidx also has showNow, requireDialog, onCancel and onDismiss.
 */
public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = android.app.DialogFragment.STYLE_NORMAL;
    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;
    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;
    public static final int STYLE_NO_INPUT = android.app.DialogFragment.STYLE_NO_INPUT;

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host.superCreateDialog(savedInstanceState);
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public void show(FragmentManager manager, String tag) {
        host.show(manager.manager, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public void dismissAllowingStateLoss() {
        host.dismissAllowingStateLoss();
    }
}
