/*
 * Checked exception that keeps a message and its underlying cause.
 */
package app.net.api;

/**
 * 请求没有完成：连接、读写或解析失败
 */
public class FetchException extends Exception {
    public FetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
