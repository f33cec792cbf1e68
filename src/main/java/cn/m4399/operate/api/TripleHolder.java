/*
 * Holds three immutable strings; the three-argument constructor stores appId in first, appName in
 * second and innerAppKey in third.
 */
package cn.m4399.operate.api;

public class TripleHolder {
    public final String first;
    public final String second;
    public final String third;

    public TripleHolder() {
        this("", "", "");
    }

    public TripleHolder(String appId, String appName, String innerAppKey) {
        this.first = appId;
        this.third = innerAppKey;
        this.second = appName;
    }
}
