/*
 * Parses a version scope string into either a list of allowed values or an inclusive span, and
 * answers membership and next-value queries on it. parse picks the subclass, and each constructor
 * sets min and max. findNext and findCeiling return NONE when no value at or above the start
 * exists.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.Arrays;

abstract class NumberRange {
    static final int NONE = -1;
    int min;
    int max;

    /**
     * 解析字符序列并创建合适的子类实现。
     *
     * @param scopeString 待解析的字符序列
     * @return 范围子类
     */
    static NumberRange parse(String scopeString) {
        // Spaces are removed first, so "1, 3,5" parses as discrete and "3 - 7" as continuous. Any
        // non-numeric piece makes Integer.parseInt throw NumberFormatException.
        String temp = scopeString.replace(" ", "");
        return temp.contains(",")
                ? new DiscreteRange(temp.split(","))
                : new ContinuousRange(temp.split("-"));
    }

    /**
     * Checks only the bounds: for a discrete range of 1,3,5, contains(2) is true while isIn(2) is
     * false.
     */
    boolean contains(int version) {
        return version >= min && version <= max;
    }

    /** 数字是否在范围内 */
    abstract boolean isIn(int value);

    /**
     * 返回不小于 {@code begin} 的第一个范围值
     *
     * @param begin 从此开始
     * @return 找到的范围值，没有时返回 NONE
     */
    abstract int findNext(int begin);

    /** The smallest range value at or above num, as findNext gives. */
    int findCeiling(int num) {
        return findNext(num);
    }

    public static class ContinuousRange extends NumberRange {
        ContinuousRange(String[] scopes) {
            min = Integer.parseInt(scopes[0]);
            // A single number such as "5" gives min = max = 5. Only the first and last pieces are
            // read.
            max = Integer.parseInt(scopes[scopes.length - 1]);
        }

        @NonNull
        @Override
        public String toString() {
            return "Continuous{" + "min=" + min + ", " + "max=" + max + '}';
        }

        @Override
        boolean isIn(int num) {
            return contains(num);
        }

        @Override
        int findNext(int begin) {
            // For 3-7, begin 2 gives 3, begin 5 gives 5 and begin 8 gives NONE.
            return begin > max ? NONE : Math.max(begin, min);
        }
    }

    public static class DiscreteRange extends NumberRange {
        private final int[] range;

        DiscreteRange(String[] scopes) {
            range = new int[scopes.length];
            for (int i = 0; i < scopes.length; i++) {
                range[i] = Integer.parseInt(scopes[i]);
            }

            // Sorting makes min and max the two ends and lets firstMatch return the smallest
            // match.
            Arrays.sort(range);
            min = range[0];
            max = range[range.length - 1];
        }

        private int firstMatch(Predicate<Integer> matcher) {
            for (int r : range) {
                if (matcher.test(r)) {
                    return r;
                }
            }
            return NONE;
        }

        @NonNull
        @Override
        public String toString() {
            return "Discrete{" + "range=" + Arrays.toString(range) + '}';
        }

        @Override
        boolean isIn(final int num) {
            return firstMatch(
                            new Predicate<Integer>() {
                                @Override
                                public boolean test(Integer integer) {
                                    return num == integer;
                                }
                            })
                    != NONE;
        }

        @Override
        int findNext(final int begin) {
            return firstMatch(
                    new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            // For the values 1,3,5, begin 4 gives 5 and begin 6 gives NONE.
                            return begin <= integer;
                        }
                    });
        }
    }
}
