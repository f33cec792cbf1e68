/*
 * Shows a dialog listing the accounts available for one-tap login, with a title, a tip that
 * includes the account count and a close icon. CheckableGridAdapter fills each row through
 * QuickAuthItemHolder. A row shows a circular avatar loaded from the account's getToken value, the
 * operator type as its title, and a latest label on the first row only. Tapping a row's login view
 * reports that account and dismisses the dialog, while the close icon cancels it.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.PreLoginInfo;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.support.network.ImageRequestBuilder;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * 一键登录帐号选择弹窗。
 */
class QuickAuthDialog extends AlertDialog {
    private final String title;
    /**
     * Accounts in display order. Index 0 gets the latest label, and the list size is filled into
     * the tip text.
     */
    private final List<PreLoginInfo> accounts;

    /**
     * 创建多帐号时的帐号选择弹窗。
     */
    public QuickAuthDialog(@NonNull Context context, String title, List<PreLoginInfo> accounts) {
        super(context, ResourceIds.style("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout("m4399_ope_quick_auth"));
        ((TextView) findViewById(ResourceIds.id("m4399_ope_id_tv_title"))).setText(title);
        ((TextView) findViewById(ResourceIds.id("m4399_ope_id_tv_content")))
                .setText(ResourceIds.format(ResourceIds.getString("m4399_ope_account_quick_auth_choice_tip"),
                        new Object[]{accounts.size()}));

        ListView accountList = (ListView) findViewById(ResourceIds.id("m4399_ope_id_lv"));
        // An empty footer with 20dp of bottom padding leaves room under the last row. At a display
        // density of 2.0, that is 40 px.
        View footer = new LinearLayout(getContext());
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getContext().getResources().getDisplayMetrics()));
        accountList.addFooterView(footer);
        accountList.setAdapter(
                new CheckableGridAdapter<PreLoginInfo>(accountList, accounts, QuickAuthItemHolder.class, ResourceIds.layout(
                        "m4399_ope_quick_auth_item")) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        view.findViewById(ResourceIds.id("m4399_ope_id_tv_login")).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QuickAuthDialog.this.accounts.get(position).report();
                                QuickAuthDialog.this.dismiss();
                            }
                        });
                        return view;
                    }
                });
        findViewById(ResourceIds.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel rather than dismiss, so any cancel listener set on the dialog also runs
                // before it closes.
                QuickAuthDialog.this.cancel();
            }
        });
    }

    private static class QuickAuthItemHolder extends BindableItem<PreLoginInfo> {
        private NetworkImageView avatarView;
        private TextView latestLabel;
        private TextView titleView;

        @Override
        protected void bindData(int position, PreLoginInfo o) {
            // The avatar URL comes from getToken and is requested with a referer header. The
            // default avatar is shown both while loading and on error.
            ImageRequestBuilder.createWithCacheMode(3)
                    .setUrl(o.getToken())
                    .addHeader("referer", "4399")
                    .setDefaultImageResId(ResourceIds.drawableRes("m4399_ope_avatar_default"))
                    .setErrorImageResId(ResourceIds.drawableRes("m4399_ope_avatar_default"))
                    .setTransforms(new ImageRequestBuilder.BitmapTransform[]{new ImageRequestBuilder.BitmapTransform() {
                        @Override
                        public Drawable transform(BitmapDrawable drawable) {
                            Bitmap bitmap = drawable.getBitmap();
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(ResourceIds.getResources(), bitmap);
                            // setCircular below makes the drawable round, with the radius set to
                            // half its smaller side.
                            roundedBitmapDrawable.setCornerRadius((float) bitmap.getWidth());
                            roundedBitmapDrawable.setCircular(true);
                            roundedBitmapDrawable.setDither(true);
                            return roundedBitmapDrawable;
                        }
                    }}).loadInto(avatarView);
            titleView.setText(o.getOperatorType());
            // INVISIBLE rather than GONE keeps the label's space, so every row lays out the same.
            // Only position 0 shows it.
            latestLabel.setVisibility(0 == position ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected void setupView(View convertView) {
            avatarView = (NetworkImageView) convertView.findViewById(ResourceIds.id("m4399_ope_id_img_avatar"));
            titleView = (TextView) convertView.findViewById(ResourceIds.id("m4399_ope_id_tv_title"));
            latestLabel = (TextView) convertView.findViewById(ResourceIds.id("m4399_ope_id_tv_latest_label"));
        }
    }
}
