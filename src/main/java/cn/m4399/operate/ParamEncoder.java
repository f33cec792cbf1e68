package cn.m4399.operate;

/**
 * The name the phone verification uses for {@link ApiClient#encodeParam}.
 */
public class ParamEncoder extends ApiClient {
}
