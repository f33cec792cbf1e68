package cn.m4399.operate;

/**
 * A failed HTTP request, by its error code.
 */
public class HttpError {
    public final int code;

    private HttpError(int code) {
        this.code = code;
    }

    public static HttpError of(int code) {
        return new HttpError(code);
    }
}
