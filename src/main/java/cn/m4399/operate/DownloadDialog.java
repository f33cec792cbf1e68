/*
 * Shows a download or upgrade prompt whose title, button labels and tips come from
 * GameCenterLauncher's config, taking the upgrade section when forced is true and the download
 * section otherwise. The package-private constructor gets its builder from buildDialog, while the
 * public one takes a caller's builder and text; both set the same layout, width and cancelable
 * setting. Button clicks dismiss the dialog, may start the DownloadTask2 and send a click event
 * through report. initData fills the content text and an optional card and registers this dialog
 * for label clicks; onResult hands the data it receives to UrlActionHandler.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends ActionDialog implements ResponseCallback<String> {
    /**
     * Content text; when it is empty, initData falls back to the download tips.
     */
    private final String customText;

    /**
     * Downloading dialog built from a given dialog configuration.
     * <p>
     * You can use {@link #report(int, String)} to report downloading events.
     *
     * @param activity Activity that starting this dialog
     * @param custom   Customized dialog configurations
     * @param text     Content text of the dialog
     */
    public DownloadDialog(Activity activity, DialogBuilder custom, String text) {
        // Layout, width and cancelable are set here the same way buildDialog sets them, whatever
        // the caller passed in custom.
        super(activity, custom.setContentLayout(ResourceIds.layoutId("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setCancelable2(true));

        this.customText = text;
        // onResult reads getOwnerActivity, so the owner must be set here for UrlActionHandler to
        // get an activity.
        setOwnerActivity(activity);
    }

    /**
     * @param activity Activity
     * @param action   Downloads functionality
     * @param forced   Whether the forced configuration is used
     * @param url      URL for reporting events
     */
    DownloadDialog(
            Activity activity, final DownloadTask2 action, final boolean forced,
            final String url) {
        // The builder comes from a static helper because instance members cannot be used before
        // super returns.
        super(activity, buildDialog(action, forced, url));

        GameBoxConfig conf = getConfig();
        // If forced is true but the upgrade tips are empty, initData still shows the download
        // tips.
        customText = forced ? conf.upgradeInfo.tips : conf.downloadInfo.tips;

        setOwnerActivity(activity);
    }

    /**
     * Each text is read from the config when the dialog is built, taking upgradeInfo when forced
     * and downloadInfo otherwise.
     */
    private static DialogBuilder buildDialog(
            final DownloadTask2 action, final boolean forced, final String url) {
        return new DialogBuilder()
                .setContentLayout(ResourceIds.layoutId("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setCancelable2(true)
                .setTitle2((forced
                        ? GameCenterLauncher.getConfig().upgradeInfo
                        : GameCenterLauncher.getConfig().downloadInfo).title)
                // The negative button.
                .setNegativeButton(forced
                                ? GameCenterLauncher.getConfig().upgradeInfo.leftButton
                                : GameCenterLauncher.getConfig().downloadInfo.leftButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The negative button reports 0x00c5 in both modes, with the url
                                // as event data.
                                report(0x00c5, url);
                            }
                        })
                // The "Download" button.
                .setPositiveButton(forced
                                ? GameCenterLauncher.getConfig().upgradeInfo.rightButton
                                : GameCenterLauncher.getConfig().downloadInfo.rightButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Start the download.
                                if (action != null) {
                                    // With a null action both the start and the toast are skipped,
                                    // but the click is still reported: 0x00c6 when forced, 0x00c4
                                    // otherwise.
                                    action.start();
                                    AppNavigator.showToast(
                                            ResourceIds.string("m4399_download_toast_running"));
                                }
                                // Report the click event.
                                report(forced ? 0x00c6 : 0x00c4, url);
                            }
                        });
    }

    /**
     * Report download statistics
     *
     * @param id  The event ID
     * @param url The event data
     */
    public static void report(int id, String url) {
        // The url is URL-encoded and put into a JSON string as intent_external_trace; if building
        // the JSON throws, the trace is printed and no event is sent.
        try {
            ClickEventReporter.reportEvent(id, new JSONObject()
                    .put("intent_external_trace", StringEncoder.urlEncode(url)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private GameBoxConfig getConfig() {
        return GameCenterLauncher.getConfig();
    }

    @Override
    public void onResult(Result<String> result) {
        // Passes the owner activity set in the constructor, this dialog and the result's data to
        // UrlActionHandler.
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initData() {
        AlignTextView content = (AlignTextView) findViewById(
                ResourceIds.id("m4399_ope_box_download_dialog_content"));
        // Uses customText unless it is empty, then the download tips from the config.
        content.setContent(TextUtils.isEmpty(customText) ? getConfig().downloadInfo.tips : customText,
                ResourceIds.color("m4399_ope_color_de000000"),
                2.0F, 14);
        content.setOnALabelClick(this);

        // Show the card when both its image and text are configured.
        if (StringKit.allNotEmpty(getConfig().logo, getConfig().card)) {
            // This branch runs only when both logo and card text are non-empty; otherwise the card
            // image and text are left unfilled.
            setInvisible(ResourceIds.id("m4399_ope_box_download_dialog_card_ll"), true);

            // Set async loaded image.
            NetworkImageView cardImage = (NetworkImageView) findViewById(
                    ResourceIds.id("m4399_ope_box_download_dialog_NetIv"));
            cardImage.loadUrl(getConfig().logo);

            // Set the card content.
            AlignTextView cardText = (AlignTextView) findViewById(
                    ResourceIds.id("m4399_ope_box_download_dialog_card_content"));
            cardText.setContent(getConfig().card,
                    ResourceIds.color("m4399_ope_color_bind_skip"),
                    2.0F, 11);
            // Label clicks in the card text reach onResult, the same as clicks in the main
            // content.
            cardText.setOnALabelClick(this);
        }
    }
}
