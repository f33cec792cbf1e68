/*
 * Dialog that lists SDK lint issues under a title and message taken from a PromptConfig. The
 * constructor builds the dialog frame with a confirm button that only dismisses, and stores the
 * issues, message and help URL. initData then fills the content layout: it sets the message and
 * adds one underlined, clickable text row per issue.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.provider.ConfigModel.PromptConfig;

class InitIssuesDialog extends ActionDialog {
    private final List<SdkLint.LintIssue> issues;
    private final String message;
    private final String helpUrl;

    /**
     * stripConfig must be non-null, because its title, message and issues URL are read right away.
     * Their values are stored for initData to use later.
     */
    public InitIssuesDialog(@NonNull Activity ownerActivity, List<SdkLint.LintIssue> issues,
                            PromptConfig stripConfig) {
        super(ownerActivity, new BaseDialog.DialogBuilder()
                .setTitle2(stripConfig.promptTitle)
                .setWidth(ResourceHelper2.getDimen("m4399_dialog_width_medium"))
                .setContentLayout(ResourceHelper2.getLayout("m4399_ope_init_issues_dialog"))
                .setPositiveButton(
                        ResourceHelper2.getString("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
        this.issues = issues;
        this.message = stripConfig.promptMessage;
        this.helpUrl = stripConfig.issuesUrl;
    }

    @Override
    protected void initData() {
        ((TextView) findViewById(ResourceHelper2.getId("m4399_ope_lint_issues_message")))
                .setText(message);

        ViewGroup container = findViewById(ResourceHelper2.getId("m4399_ope_init_issues_container"));
        // An empty issue list leaves the container empty, so only the message is shown.
        for (final SdkLint.LintIssue issue : issues) {
            TextView item = (TextView) OperateSdk2.inflateLayout(ResourceHelper2.getLayout("m4399_ope_init_issue_item"));
            item.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            item.setText(issue.name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Each row opens a view intent for the URL that the issue derives from
                    // helpUrl. The intent goes through startActivitySafely instead of a direct
                    // startActivity.
                    intent.setData(Uri.parse(issue.anchored(helpUrl)));
                    AppNavigator.startActivitySafely(intent);
                }
            });

            container.addView(item);
        }
    }
}
