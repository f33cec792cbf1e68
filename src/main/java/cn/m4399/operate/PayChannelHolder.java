/*
 * Row holder that shows one payment channel: an icon loaded from its URL, a name, a radio and a
 * state label drawn by PayChannelStateRenderer. setupView must run before bindData, since it looks
 * up the views and creates the renderer. Unsupported channels are dimmed to half opacity, and a
 * channel whose first leaf is "0" shows a two-part styled name that adds the amount due from
 * RechargeManager.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelHolder extends BindableItem<ChannelRank> {
    NetworkImageView iconView;
    TextView nameView;
    FrameLayout labelContainer;
    ImageView radioView;
    PayChannelStateRenderer labelRenderer;

    /**
     * Builds the name from the name formatter resource, styling the channel name and the formatted
     * amount separately.
     */
    private CharSequence formatChannelName(String channelName) {
        // The cast drops any fractional part before the amount is formatted.
        int num2BeRecharged = (int) RechargeManager.getInstance().getAmount();
        // A negative amount yields the plain name; zero still gets the styled two-part form.
        if (num2BeRecharged > -1) {
            // The channel name gets the darker colour at 14sp, the amount the lighter colour at
            // 12sp.
            CharSequence color = StringKit.formatWithStyles(ResourceHelper2.getStringId(
                    "m4399_ope_pay_channel_youbi_name_formatter"),
                    new Pair[]{new Pair(channelName,
                            new CharacterStyle[]{new ForegroundColorSpan(Color.parseColor("#de000000")),
                                    new AbsoluteSizeSpan(spToPx(14))}),
                            new Pair(ResourceHelper2.formatString(
                                    ResourceHelper2.getStringId("m4399_ope_pay_channel_youbi_value_formatter"),
                                    num2BeRecharged),
                                    new CharacterStyle[]{new ForegroundColorSpan(Color.parseColor("#66000000")),
                                            new AbsoluteSizeSpan(spToPx(12))})});
            return color;
        } else {
            return channelName;
        }
    }

    /**
     * Converts sp to pixels with the current display metrics and truncates; at a scaled density of
     * 2.0, 14sp becomes 28px.
     */
    private static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                ResourceHelper2.getResources().getDisplayMetrics());
    }

    @Override
    protected void bindData(int position, ChannelRank rank) {
        boolean enabled = rank.isSupported();
        iconView.setAlpha(enabled ? 1f : 0.5f);
        nameView.setAlpha(enabled ? 1f : 0.5f);
        // The radio follows the same rule as icon and name: full opacity when supported, 0.5
        // otherwise.
        radioView.setAlpha(!enabled ? 0.5f : 1f);
        iconView.loadUrl(rank.url);

        final CharSequence name;
        // Only channels whose first leaf is "0" get the amount appended; others show their name
        // unchanged.
        if (rank.getFirstLeaf().equals("0")) {
            name = formatChannelName(rank.name);
        } else {
            name = rank.name;
        }
        nameView.setText(name);

        // Runs on every bind so a recycled row's label is redrawn for the new rank.
        labelRenderer.render(labelContainer, rank);
    }

    @Override
    protected void setupView(View view) {
        iconView = view.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_ico"));
        nameView = view.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_name"));
        labelContainer = view.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_label_container"));
        radioView = view.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_radio"));

        labelRenderer = new PayChannelStateRenderer();
    }
}
