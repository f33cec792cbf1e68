// Stand-in of the pi plug-in host: a call's result code (0 is success) and message.
package com.pi.util;

public class PiResult<T> {
    public final int code;
    public final String msg;

    public PiResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
