/*
 * Fills the format's placeholders with the items' names in order, then finds each name in the
 * result and colours it or makes it clickable. Subclasses supply the activity and what a click
 * opens.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Builds the privacy consent text of a one-key login page: each item's name in its colour, and
 * each link clickable.
 */
public abstract class PrivacyTextBuilder {

    /**
     * The activity to open a clicked link from, or null to ignore the click.
     */
    public abstract Activity getActivity(View widget);

    protected abstract void onLinkClick(Activity activity, PrivacyClauses.PrivacyLink link);

    public SpannableStringBuilder build(OperateConfigBuilder config) {
        PrivacyClauses clauses = config.buildPrivacyLink();
        PrivacyClauses.PrivacyItem[] items = clauses.getResId();
        Object[] names = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            // A null item fills its placeholder with an empty string, so the format still gets one
            // argument per item. If the format has more placeholders than arguments, String.format
            // throws.
            names[i] = items[i] == null ? "" : items[i].getName();
        }
        String format = clauses.getUrl() != null ? clauses.getUrl() : ResourceIds.getString(clauses.getName());
        String text = String.format(format, names);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (PrivacyClauses.PrivacyItem item : items) {
            String name = item == null ? null : item.getName();
            // Only the first occurrence is marked: if a name also appears earlier in the text, for
            // example inside another item's name, the span lands there. Empty names are skipped
            // because indexOf("") would give 0.
            int start = name == null || name.isEmpty() ? -1 : text.indexOf(name);
            if (start < 0) {
                continue;
            }
            int end = start + name.length();
            if (item.getResId() != 0) {
                builder.setSpan(new ForegroundColorSpan(item.getResId()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (item instanceof PrivacyClauses.PrivacyLink) {
                final PrivacyClauses.PrivacyLink link = (PrivacyClauses.PrivacyLink) item;
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The activity is looked up when the link is clicked, from the clicked
                        // view, not when the text is built.
                        Activity activity = getActivity(widget);
                        if (activity != null) {
                            onLinkClick(activity, link);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Links are told apart only by colour and by being clickable, with no
                        // underline.
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
