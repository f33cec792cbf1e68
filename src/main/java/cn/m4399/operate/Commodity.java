/*
 * Holds a required base string plus an optional extra and suffix, built by chained package-private
 * setters. It renders them as a plain "+"-joined value or as spaced HTML display text.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class Commodity {

    private final String base;

    private String extra;

    private String suffix;

    Commodity(String base) {
        this.base = base;
    }

    Commodity setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    Commodity setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /**
     * Plain form: base, extra and suffix joined by "+", empty parts left out.
     */
    public String getValue() {
        // Example: base "A", extra empty, suffix "B" gives "A+B"; null and empty parts are skipped
        // the same way.
        String value = base;
        if (!TextUtils.isEmpty(extra)) {
            value += "+" + extra;
        }

        return TextUtils.isEmpty(suffix)
                ? value
                : value + "+" + suffix;
    }

    /**
     * Display form: parts joined by " + " and rendered as HTML.
     */
    public CharSequence toHtml() {
        String origin = base;
        if (!TextUtils.isEmpty(extra)) {
            origin += " + " + extra;
        }

        origin = TextUtils.isEmpty(suffix)
                ? origin
                : origin + " + " + suffix;

        // Html.fromHtml parses markup in any part into styled spans, while getValue keeps the same
        // text raw.
        return Html.fromHtml(origin);
    }

    @NonNull
    @Override
    public String toString() {
        return "Commodity{" +
                "value='" + getValue() + '\'' +
                ", text='" + toHtml() + '\'' +
                '}';
    }
}
