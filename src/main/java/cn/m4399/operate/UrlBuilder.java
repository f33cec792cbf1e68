/*
 * Appends a query to a URL, choosing the separator from what the URL already contains.
 */
package cn.m4399.operate;

/**
 * Generate a url with query string.
 */
public class UrlBuilder {
    public static String appendQuery(final String url, final String query) {
        StringBuilder builder = new StringBuilder(url);
        // "a" gives "a?q", "a?x=1" gives "a?x=1&q", and "a?" adds nothing.
        if (url.indexOf('?') == -1) {
            builder.append("?");
        } else if (!url.endsWith("&") && !url.endsWith("?")) {
            builder.append("&");
        }
        return builder.append(query).toString();
    }
}
