/*
 * Immutable holder for three strings that the annotations mark as non-null.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class TextTriple {
    public final String first;
    public final String second;
    public final String third;

    public TextTriple(@NonNull String f, @NonNull String s, @NonNull String t) {
        first = f;
        second = s;
        third = t;
    }
}
