/*
 * Checked exception pairing a numeric status code, held publicly, with a message.
 */
package app.net.api;

/**
 * 服务端返回了错误状态
 */
public class FetchFailure extends Exception {
    public final int code;

    public FetchFailure(int code, String message) {
        super(message);
        this.code = code;
    }
}
