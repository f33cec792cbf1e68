package cn.m4399.operate;

import java.util.Locale;

/**
 * Polls the result of a WeChat mini-program order ("55"), which only reports its upstat.
 */
public class ChannelInquiry extends PayStatusTask {

    public ChannelInquiry(String orderId, ResponseCallback<Void> callback) {
        super(String.format(Locale.US, "%s?ac=display&porder=%s", PayApi.payApiUrl, orderId),
                PayStatusParser.parserFor("55"), callback);
    }
}
