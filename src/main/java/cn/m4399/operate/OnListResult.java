/*
 * Callback that receives a type string and a list of PreLoginInfo entries.
 */
package cn.m4399.operate;

import java.util.List;

public interface OnListResult {

    void onResult(String type, List<PreLoginInfo> data);
}
