/*
 * A singleton that owns the recorder's floating window and its bubble tip, and turns the window's
 * results into calls on the shared RecordContainer. show builds both views on the current SDK
 * activity when none exists, attaches them and registers as an account observer. Later calls only
 * switch the existing view between spinning and reset. The window reports back through onTouchDown
 * and onResult, whose action codes pick a stop, save, restart or dialog. detachView undoes the
 * attach, and an account update carrying a UserModel suspends recording.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * Recorder's suspension window.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionController implements DraggableSuspensionView.Callback, Observer {
    private static final SuspensionController INSTANCE = new SuspensionController();

    // Tag for action result
    static final int ACTION_FINISHED = 1;
    static final int ACTION_CLIP_SUCCESS = 2;
    static final int ACTION_SAVED = 3;
    static final int ACTION_CANCELED = 4;
    static final int ACTION_INTERRUPTED = 5;

    private DraggableSuspensionView suspensionWindow;
    private BubbleArrowTip recordMonitor;

    private void showSaveResult(final Activity owner, String savePath) {
        // The path is wrapped in a green font tag before being formatted into the title string and
        // parsed by Html.fromHtml.
        savePath = "<font color='#27c089'>" + savePath + "</font>";
        MessageDialog dlg = new MessageDialog(owner, new BaseDialog.DialogBuilder()
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setContentLayout(ResourceIds.layout("m4399_record_sus_confirm_success_dialog"))
                .setTitle2(Html.fromHtml(ResourceIds.getString(ResourceIds.string("m4399_record_suspension_dialog_title"),
                        new Object[]{savePath})))
                .setNegativeButton(ResourceIds.string("m4399_record_suspension_dialog_btn_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(ResourceIds.string("m4399_record_suspension_dialog_btn_negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button closes the dialog and then opens the video editor on the
                        // current SDK activity. It passes a prepared source path and a newly
                        // created output path from the container's storage.
                        dialog.dismiss();

                        VideoEditLauncher.startVideoEdit(
                                SdkCore.getInstance().getActivity(),
                                getContainer().recordStorage.prepareVideoPath(false),
                                getContainer().recordStorage.createVideoPath());
                    }
                }), ResourceIds.string("m4399_record_suspension_dialog_msg_save"));
        dlg.show();
    }

    private void attachView(boolean animate) {
        // The close broadcast and show reason run on every call, even when the window is already
        // attached.
        UserCenterDialog.sendCloseBroadcast(SdkCore.getInstance().getActivity());

        // let's add suspension window flag when it's on displaying.
        SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.RECORD);
        if (suspensionWindow.isAttached()) {
            return;
        }

        // The bubble tip is shown only on a fresh attach that asks for animation.
        if (animate) {
            recordMonitor.display();
        }

        suspensionWindow.setListener(this);
        suspensionWindow.attach();
    }

    private void detachView() {
        // The show reason is cleared before the null check. Repeat calls are therefore harmless
        // and only clear the reason again.
        SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.RECORD);
        // cleaning ui
        if (suspensionWindow == null) return;
        suspensionWindow.setListener(null);
        suspensionWindow.detach();
        recordMonitor.dismiss();
        suspensionWindow = null;
        SdkCore.getInstance().removeAccountObserver(this);
    }

    public static SuspensionController getInstance() {
        return INSTANCE;
    }

    public void hide() {
        // The container is marked finished before the UI is torn down.
        getContainer().markFinished();
        detachView();
    }

    public void show(boolean recording) {
        if (suspensionWindow == null) {
            Activity activity = SdkCore.getInstance().getActivity();
            // Views are built only on a live activity. The detachView call here only clears the
            // show reason, since no window exists yet.
            if (AppCheck.isActivityAlive(activity)) {
                detachView();

                SuspensionView.State state = new SuspensionView.State();
                suspensionWindow = new SuspensionView(activity, state, recording).createPanel();
                recordMonitor = new BubbleArrowTip(activity);
            } else {
                return;
            }

            // The bubble animation plays only when the window opens while recording.
            attachView(recording);
            SdkCore.getInstance().addAccountObserver(this);
        } else {
            // The casts hold because every window stored here is built by
            // SuspensionView.createPanel.
            if (recording) {
                ((SuspensionView) suspensionWindow).startSpinner();
            } else {
                ((SuspensionView) suspensionWindow).reset();
            }
        }
    }

    @Override
    public void onTouchDown() {
        // Touching the ball hides the bubble tip. The guard is needed because the tip exists only
        // alongside the window.
        if (suspensionWindow != null) {
            recordMonitor.dismiss();
        }
    }

    @Override
    public void onResult(int what, String message) {
        RecordContainer container = getContainer();
        Activity owner = SdkCore.getInstance().getActivity();

        switch (what) {
            case ACTION_FINISHED:
                // Only the message "true" stops recording with the true flag. Any other message
                // just detaches before the help dialog appears.
                if ("true".equals(message)) {
                    container.stopRecording(owner, true);
                }
                detachView();
                container.showHelpDialog(owner);
                break;
            case ACTION_CLIP_SUCCESS:
                // The success notice appears 3 s later, while saving starts right away.
                ClipSuccessDialog.showClipSuccess(owner);
                container.saveVideo(owner, message);
                break;
            case ACTION_SAVED:
                // ACTION_SAVED shows the result dialog and then falls into the next case. The
                // toast appears only for ACTION_INTERRUPTED, and both codes stop recording with
                // false.
                showSaveResult(owner, message);
            case ACTION_INTERRUPTED:
                if (ACTION_INTERRUPTED == what) {
                    AppNavigator.showToast(ResourceIds.string("m4399_record_suspension_interrupt_save"));
                }
                container.stopRecording(owner, false);
                break;
            case ACTION_CANCELED:
                // Canceling restarts recording; falling through to default adds nothing.
                container.startRecording(owner, false, false);
            default:
                break;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only account updates carrying a UserModel suspend recording; other arguments are
        // ignored.
        if (arg instanceof UserModel) {
            getContainer().suspendRecording(SdkCore.getInstance().getActivity());
        }
    }

    public RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    public boolean isShowing() {
        return suspensionWindow != null && suspensionWindow.isAttached();
    }

    private static class MessageDialog extends ActionDialog {
        private final CharSequence message;

        public MessageDialog(Activity activity, BaseDialog.DialogBuilder builder, int messageRes) {
            super(activity, builder);
            // The message is resolved from its resource id at construction and shown in initData.
            this.message = activity.getString(messageRes);
        }

        @Override
        protected void initData() {
            ((TextView) findViewById(ResourceIds.id("m4399_component_stub_msg_view"))).setText(message);
            // The close icon dismisses the dialog; the buttons are set through the builder.
            this.setOnClick(ResourceIds.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

}
