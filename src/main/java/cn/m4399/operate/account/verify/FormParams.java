/*
 * Params of string keys and values whose with returns FormParams, so calls can be chained.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.result.Params;

public class FormParams extends Params<String, String> {
    @Override
    public FormParams with(String key, String value) {
        super.with(key, value);
        return this;
    }
}
