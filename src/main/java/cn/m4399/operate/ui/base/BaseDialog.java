/*
 * Base for the SDK dialogs. The constructor keeps a DialogBuilder and turns its width dimension
 * into pixels. onCreate sets the builder's layout and cancel flag, then calls the subclass hooks
 * onInitView and initData in that order, and show applies window animations before showing. The
 * helper setters look views up by id and skip ids that are not in the layout, so subclasses can
 * call them for optional views. DialogBuilder is a fluent holder whose package-private fields this
 * class and its subclasses read directly.
 */
package cn.m4399.operate.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.CutoutHelper;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ResourceIds;

public abstract class BaseDialog extends Dialog {
    /**
     * Pixel width taken from the builder's dimension resource. It stays 0 when builder.width is
     * not positive, and updateWidth then leaves the window alone.
     */
    private int dialogWidth;
    protected DialogBuilder builder;

    public BaseDialog(@NonNull Context context, DialogBuilder builder) {
        super(context, builder.theme);
        // When the context is not alive, the constructor logs and returns without keeping the
        // builder or computing the width.
        if (!AppCheck.isContextAlive(context)) {
            Logger.debug("Activity used to create dialog is invalid");
            return;
        }
        this.builder = builder;
        // builder.width holds a dimension resource id here, not pixels; getDimensionPixelOffset
        // converts it and truncates to whole pixels.
        if (builder.width > 0) {
            int resId = builder.width;
            dialogWidth = getContext().getResources().getDimensionPixelOffset(resId);
        }
    }

    /**
     * Does nothing when no view has this id.
     */
    protected final void inflateStub(int id) {
        ViewStub viewStub = (ViewStub) findViewById(id);
        if (viewStub != null) {
            viewStub.inflate();
        }
    }

    /**
     * Also makes the view visible, so a TextView hidden in the layout appears once text is given.
     */
    protected final void setTextRes(int id, int resId) {
        TextView textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        }
    }

    protected final void setText3(int id, CharSequence text) {
        TextView textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }


    /**
     * false means GONE, so the view takes no space in the layout.
     */
    protected final void setVisible(int id, boolean isVisible) {
        View target = findViewById(id);
        if (target != null) {
            target.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setInvisible(int id, boolean isInvisible) {
        View target = findViewById(id);
        if (target != null) {
            target.setVisibility(isInvisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Failures while dismissing are ignored.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OperateSdk2.getOptions().testMode) {
            CutoutHelper.adaptDialog(this);
        }
        // setContentView must come before onInitView, whose lookups by id would otherwise find
        // nothing. initData runs only after the views are set up.
        setContentView(builder.contentLayout);
        setCancelable(builder.cancelable);
        onInitView();
        initData();
    }

    protected abstract void onInitView();

    protected abstract void initData();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the fixed width each time focus changes, in addition to the call at the end of
        // ActionDialog's onInitView.
        updateWidth();
    }

    /**
     * Both setTitle overloads are final and write into the layout's title TextView rather than the
     * window title.
     */
    @Override
    public final void setTitle(int titleId) {
        setTextRes(ResourceIds.getId("m4399_id_tv_dialog_title"), titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        setText3(ResourceIds.getId("m4399_id_tv_dialog_title"), title);
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit builder animation wins; -1 means none was set.
                if (builder.windowAnimations != -1) {
                    window.setWindowAnimations(builder.windowAnimations);
                } else if (builder.width == -1) {
                    window.setWindowAnimations(OperateSdk2.getOptions().connectTimeout);
                }
            }
            super.show();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected final void updateWidth() {
        // Only a positive builder.width changes the window. 0 or -1 keep the width the theme
        // gives.
        if (builder.width > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = dialogWidth;
                window.setAttributes(layoutParams);
            }
        }
    }

    protected void setOnClick(int viewId, View.OnClickListener listener) {
        View target = findViewById(viewId);
        if (target != null) {
            target.setOnClickListener(listener);
        }
    }

    /**
     * The fields are package-private and read directly by BaseDialog and ActionDialog. Each setter
     * returns the builder for chaining.
     */
    public static class DialogBuilder {
        int theme;
        CharSequence title;
        CharSequence positiveText;
        CharSequence negativeText;
        int titleRes;
        int contentLayout;
        int negativeTextRes;
        int positiveTextRes;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults: not cancelable, no window animation (-1), the normal dialog width resource,
         * and the base dialog theme set in the initializer below.
         */
        boolean cancelable = false;
        int windowAnimations = -1;
        int width = ResourceIds.getDimen("m4399_dialog_width_normal");

        {
            theme = ResourceIds.getStyle("m4399.Theme.Dialog.Base");
        }

        /**
         * The text and resource overloads share the listener field. setPositiveButton("OK", a)
         * followed by setPositiveButton(res, b) keeps "OK" as the shown text, because ActionDialog
         * prefers non-empty text, but makes b the listener.
         */
        public DialogBuilder setPositiveButton(CharSequence text,
                                               DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(CharSequence text,
                                               DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(int textRes,
                                               DialogInterface.OnClickListener listener) {
            positiveTextRes = textRes;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textRes,
                                               DialogInterface.OnClickListener listener) {
            negativeTextRes = textRes;
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setTitle2(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogBuilder setContentLayout(int layout) {
            this.contentLayout = layout;
            return this;
        }

        public DialogBuilder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogBuilder setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        /**
         * width is a dimension resource id; 0 or -1 skip the fixed width in updateWidth.
         */
        public DialogBuilder setWidth(int width) {
            this.width = width;
            return this;
        }
    }
}
