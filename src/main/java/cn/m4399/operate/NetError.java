package cn.m4399.operate;

/**
 * A failed request, by its error code.
 */
public class NetError {
    public final int code;

    private NetError(int code) {
        this.code = code;
    }

    public static NetError create(int code) {
        return new NetError(code);
    }
}
