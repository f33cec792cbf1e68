/*
 * Static helpers for parsing numbers and dates with fallbacks, formatting text from resources or
 * patterns, styling placeholder text and copying to the clipboard. The two formatWithStyles
 * overloads format a string whose arguments are each pair's placeholder text and hand it to
 * applySpans, which styles the first occurrence of each placeholder.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** This class provides utilities to manipulate strings. */
public class StringKit {
    public static final String EMPTY = "";

    /**
     * Null or unparsable input gives the default, e.g. "1.5x" yields defaultValue while "1.5"
     * yields 1.5.
     */
    public static double toDouble(String value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Values beyond int range also fail parsing, so "2147483648" returns the default rather than
     * wrapping.
     */
    public static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static long toLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @SafeVarargs
    public static CharSequence formatWithStyles(
            int id,
            Pair<String, CharacterStyle[]>... realPlaceholdersWithSpans) {
        String[] placeholders = new String[realPlaceholdersWithSpans.length];
        for (int i = 0; i < realPlaceholdersWithSpans.length; i++) {
            placeholders[i] = realPlaceholdersWithSpans[i].first;
        }
        // The placeholder strings become the format arguments, so the formatted text contains them
        // verbatim and applySpans can find them.
        String pattern = ResourceHelper2.getString(id, (Object[]) placeholders);
        return applySpans(pattern, realPlaceholdersWithSpans);
    }

    public static CharSequence formatResource(int id, Object... args) {
        String pattern = ResourceHelper2.getResources().getString(id);
        return formatHtml(pattern, args);
    }

    public static CharSequence formatWithStyles(String pattern,
            Pair<String, CharacterStyle[]>... realPlaceholdersWithSpans) {
        String[] placeholders = new String[realPlaceholdersWithSpans.length];
        for (int i = 0; i < realPlaceholdersWithSpans.length; i++) {
            placeholders[i] = realPlaceholdersWithSpans[i].first;
        }
        // Uses the default locale, unlike formatHtml, which fixes Locale.CHINA.
        return applySpans(String.format(pattern, (Object[]) placeholders),
                realPlaceholdersWithSpans);
    }

    public static CharSequence formatHtml(String pattern, Object... args) {
        return Html.fromHtml(String.format(Locale.CHINA, pattern, args));
    }

    public static String formatDate(long date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(new Date(date));
    }

    @NonNull
    public static String emptyIfNull(@Nullable String input) {
        return input != null ? input : EMPTY;
    }

    /**
     * Whole-string match: matches("abc", "b") is false, and null input is false without touching
     * the regex.
     */
    public static boolean matches(String input, String regex) {
        return input != null && input.matches(regex);
    }

    /**
     * A null array is false, an empty array is true, and any null or empty element makes it false.
     */
    public static boolean allNotEmpty(CharSequence... stages) {
        if (stages == null) {
            return false;
        }
        for (CharSequence stage : stages) {
            if (TextUtils.isEmpty(stage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both a parse failure and a null parse result return the current time, not zero.
     */
    public static long parseDate(String date, String pattern) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            Date parsed = dateFormat.parse(date);
            return (parsed != null ? parsed : new Date()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date().getTime();
        }
    }

    private static CharSequence applySpans(String pattern,
            Pair<String, CharacterStyle[]>... realPlaceholdersWithSpans) {
        SpannableStringBuilder builder = new SpannableStringBuilder(pattern);
        try {
            for (Pair<String, CharacterStyle[]> p : realPlaceholdersWithSpans) {
                String placeholder = p.first;
                // Only the first occurrence is styled; if a placeholder is absent, index is -1,
                // setSpan throws and the catch returns the builder with the spans set so far. E.g.
                // "Pay 5 yuan" with placeholder "5" styles characters 4 to 5.
                int index = pattern.indexOf(placeholder);
                for (CharacterStyle span : p.second) {
                    // EXCLUSIVE_INCLUSIVE makes text inserted right after the placeholder take the
                    // style too.
                    builder.setSpan(span, index, index + placeholder.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    public static void copyToClipboard(String value) {
        Context context = OperateSdk2.getAppContext();
        ClipboardManager manager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the call does nothing; the clip label is empty.
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(EMPTY, value));
        }
    }
}
