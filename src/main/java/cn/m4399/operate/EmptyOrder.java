/*
 * Declares a final BaseOperation subtype that adds no members.
 */
package cn.m4399.operate;

public final class EmptyOrder extends BaseOperation {
}
