/*
 * Tests one value of type T and answers with a boolean.
 */
package cn.m4399.operate;

public interface Predicate<T> {
    boolean test(T t);
}
