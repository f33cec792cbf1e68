/*
 * Builds the title and the optional negative and positive buttons of a dialog from the
 * DialogBuilder kept by BaseDialog, after BaseDialog has set the content layout. A button is shown
 * only when the builder holds non-empty text or a positive resource id. Its ViewStub is inflated
 * first, then its text and click listener are applied. The number of buttons shown decides between
 * a divider, single-button styling or hiding the action area, and the window width is applied
 * last.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;

public abstract class ActionDialog extends BaseDialog {
    public ActionDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    protected void onInitView() {
        // A non-null title wins over titleRes, even when it is empty. With neither set, the title
        // view is hidden only if the layout left it without text.
        if (builder.title != null) {
            setTitle(builder.title);
        } else if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        } else {
            TextView textView = (TextView) findViewById(ResourceIds.getId("m4399_id_tv_dialog_title"));
            if (textView != null && TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.GONE);
            }
        }

        boolean showNegative = hasContent(builder.negativeText, builder.negativeTextRes);
        if (showNegative) {
            // The stub must be inflated before the text is set. The button's TextView is found by
            // id, and the setters do nothing when it is missing.
            inflateStub(ResourceIds.getId("m4399_id_stub_negative_container"));
            // Text wins over the resource id when both were set, so text "OK" plus a resource id
            // shows "OK".
            if (TextUtils.isEmpty(builder.negativeText)) {
                setTextRes(ResourceIds.getId("m4399_id_tv_negative"), builder.negativeTextRes);
            } else {
                setText3(ResourceIds.getId("m4399_id_tv_negative"), builder.negativeText);
            }
            // Without a listener the button gets no click handler at all.
            if (builder.negativeListener != null) {
                bindButton(ResourceIds.getId("m4399_id_tv_negative"),
                           DialogInterface.BUTTON_NEGATIVE, builder.negativeListener
                );
            }
        }

        boolean showPositive = hasContent(builder.positiveText,
                                          builder.positiveTextRes
        );
        if (showPositive) {
            inflateStub(ResourceIds.getId("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(builder.positiveText)) {
                setTextRes(ResourceIds.getId("m4399_id_tv_positive"), builder.positiveTextRes);
            } else {
                setText3(ResourceIds.getId("m4399_id_tv_positive"), builder.positiveText);
            }
            if (builder.positiveListener != null) {
                bindButton(ResourceIds.getId("m4399_id_tv_positive"),
                           DialogInterface.BUTTON_POSITIVE, builder.positiveListener
                );
            }
        }

        setVisible(ResourceIds.getId("m4399_id_dialog_actions_container"),
                   showNegative || showPositive
        );

        // Two buttons get a vertical divider between them. A single button takes the single-button
        // background, and a lone negative button also takes the primary color.
        if (showNegative && showPositive) {
            inflateStub(ResourceIds.getId("m4399_id_stub_vertical_divider"));
        } else if (showNegative) {
            TextView textView = (TextView) findViewById(ResourceIds.getId("m4399_id_tv_negative"));
            textView.setTextColor(ResourceIds.getColor(ResourceIds.getColorId("m4399_color_primary")));
            textView.setBackgroundResource(ResourceIds.getDrawable("m4399_ope_support_dialog_btn_single_bg"));
        } else if (showPositive) {
            View positiveView = findViewById(ResourceIds.getId("m4399_id_tv_positive"));
            positiveView.setBackgroundResource(ResourceIds.getDrawable("m4399_ope_support_dialog_btn_single_bg"));
        }
        // With no buttons, both the inner container and the divider are hidden as well as the
        // actions container.
        if (!showNegative && !showPositive) {
            View actionsContainer = findViewById(ResourceIds.getId("m4399_id_ll_container"));
            if (actionsContainer != null) {
                actionsContainer.setVisibility(View.GONE);
            }
            View divider = findViewById(ResourceIds.getId("m4399_id_divider"));
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }
        // Uses the pixel width that BaseDialog computed from builder.width; BaseDialog also
        // reapplies it when focus changes.
        updateWidth();
    }

    /**
     * Adapts a DialogInterface listener to a view click, passing this dialog and which
     * (BUTTON_NEGATIVE or BUTTON_POSITIVE from onInitView). Nothing here dismisses the dialog, so
     * the listener must do that if it is needed.
     */
    protected void bindButton(int target,
                              final int which,
                              final DialogInterface.OnClickListener listener) {
        View button = findViewById(target);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }

    /**
     * True for non-empty text or a resource id above zero. Null text with id 0 gives false, and
     * that button stays hidden.
     */
    private boolean hasContent(CharSequence text, int textRes) {
        return !TextUtils.isEmpty(text) || textRes > 0;
    }
}
