/*
 * Holds one shared constant, the header name X-BUS, for package code.
 */
package cn.m4399.operate;

class BusHeaders {
    public static final String HEADER_NAME = "X-BUS";
}
