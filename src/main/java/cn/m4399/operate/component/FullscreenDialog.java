/*
 * Base for dialogs that fill the screen with a fixed layout holding a content container and a back
 * button. Subclasses fill the container in setupContent and decide what back does in
 * onBackClicked. initData is final, so that order always holds.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ui.base.BaseDialog;

public abstract class FullscreenDialog extends BaseDialog {

    @Override
    protected void onInitView() {

    }

    protected abstract void setupContent(@NonNull FrameLayout layout);

    @Override
    protected final void initData() {
        setupContent((FrameLayout) findViewById(ResourceIds.id("m4399_ope_id_fl_container")));
        final ImageButton back = (ImageButton) findViewById(ResourceIds.id("m4399_ope_id_ibtn_back"));
        // Runs after setupContent, so the button is moved in front of its siblings only after the
        // content is in place.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked();
            }
        });
    }

    protected abstract void onBackClicked();

    public FullscreenDialog(@NonNull Context context) {
        super(context, new BaseDialog.DialogBuilder()
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setContentLayout(ResourceIds.layout("m4399_ope_fullscreen_dialog"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(false));
    }
}
