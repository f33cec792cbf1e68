/*
 * Singleton that prepares image popups and then fetches the complaint notice. On success it shows
 * a NoticeDialog. When that dialog closes, it reports the notice as closed if its "don't show
 * again" checkbox view is selected, and then loads the VIP notice. A failure with code 10605 goes
 * straight to the VIP notice, and any other failure stops the chain.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.result.Result;

public class PopupDialogManager {
    private static final PopupDialogManager INSTANCE = new PopupDialogManager();

    private PopupDialogManager() {
    }

    public static PopupDialogManager getInstance() {
        return INSTANCE;
    }

    public void showDialog() {
        ImagePopups.prepare();
        ComplaintNotice.fetchNotice(new ResponseCallback<ComplaintNotice.Notice>() {
            @Override
            public void onResult(Result<ComplaintNotice.Notice> response) {
                if (response.isSuccess()) {
                    final ComplaintNotice.Notice notice = response.getData();
                    NoticeDialog dialog = new NoticeDialog(notice.title, notice.content);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ImageView tv = ((NoticeDialog) dialog)
                                    .findViewById(ResourceHelper2.getId("m4399_ope_id_cb_select_not_tip"));
                            // Reads the checkbox view from the dismissed dialog itself, so the
                            // state is taken at the moment of closing.
                            if (tv.isSelected()) {
                                ComplaintNotice.sendCloseNotice(notice.id);
                            }
                            new VipNoticeManager().loadNotice();
                        }
                    });
                    dialog.show();
                } else if (response.getCode() == 10605) {
                    new VipNoticeManager().loadNotice();
                }
            }
        });

    }
}
