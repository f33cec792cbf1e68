/*
 * An operation outcome made of a code, a success flag, a message and optional data. Codes 0 to 9
 * are general outcomes, and 180 to 188 cover face verification, popups and entering the game. Only
 * the data field is transient, so serialisation keeps code, message and flag but drops the data.
 * The copy constructors take those three from another result, and the data comes from the argument
 * or stays null. SUCCESS and FAILED are shared instances that carry no data.
 */
package cn.m4399.operate.result;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;

import java.io.Serializable;

public class Result<Data> implements Serializable {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CANCEL = 1;
    public static final int CODE_PENDING = 2;
    public static final int CODE_FAILED = 3;
    public static final int CODE_LOGOUT = 4;
    public static final int CODE_REFRESH = 5;
    public static final int CODE_BIND = 6;
    public static final int CODE_PAY = 7;
    public static final int CODE_QUIT = 8;

    public static final int CODE_SWITCH = 9;

    public static final int CODE_FACE_LIMIT = 180;
    public static final int CODE_FACE_DETECT = 181;
    public static final int CODE_FACE_SUCCESS = 182;
    public static final int CODE_FACE_MAINTAIN = 183;
    public static final int CODE_FACE_FAIL = 184;
    public static final int CODE_POPUP_SHOW = 185;
    public static final int CODE_POPUP_CLOSE = 186;

    public static final int CODE_ENTER_GAME = 187;
    public static final int CODE_FACE_OTHER = 188;

    public static final Result<Void> SUCCESS = new Result<>(CODE_SUCCESS, true, "success");
    public static final Result<Void> FAILED = new Result<>(CODE_FAILED, false, "failed");

    private final int code;
    private final String message;
    private final boolean success;
    /**
     * Transient: a deserialised Result always has null data.
     */
    private transient Data data;

    public Result(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    /**
     * The resource id is turned into text immediately, so the message does not follow later locale
     * changes.
     */
    public Result(int code, boolean success, int resId) {
        this(code, success, ResourceIds.getString(resId));
    }

    public Result(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public Result(int code, boolean success, int resId, Data data) {
        this(code, success, resId);
        this.data = data;
    }

    /**
     * Data is not copied; use the two-argument form to attach new data.
     */
    public Result(Result<?> other) {
        this.code = other.code;
        this.message = other.message;
        this.success = other.success;
    }

    public Result(Result<?> other, Data data) {
        this(other);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public final Data getData() {
        return data;
    }

    @NonNull @Override public String toString() {
        return "Result{" + "mCode=" + code + ", mMessage='" + message + "', mSuccess=" + success
                + ", mData=" + data + '}';
    }

    /**
     * The range is inclusive from 181 to 188, so CODE_FACE_LIMIT (180) gives false, while 185
     * gives true.
     */
    public boolean isSpecialCode() {
        return code >= CODE_FACE_DETECT && code <= CODE_FACE_OTHER;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
