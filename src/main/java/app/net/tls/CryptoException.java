/*
 * Checked exception carrying the numeric code parsed from an ErrorCode entry, together with its
 * message.
 */
package app.net.tls;

/**
 * 异常错误类型
 */
public final class CryptoException extends Exception {

    private final int errorCode;

    private final String errorMessage;

    public CryptoException(ErrorCode errorCode) {
        super(errorCode.message);
        this.errorCode = Integer.parseInt(errorCode.code);
        this.errorMessage = errorCode.message;
    }

    public CryptoException(ErrorCode errorCode, Exception exception) {
        super(errorCode.message);
        this.errorCode = Integer.parseInt(errorCode.code);
        // The cause's message is only appended to errorMessage; the exception itself is not
        // chained as the cause.
        this.errorMessage = errorCode.message + " case by : " + exception.getMessage();
    }
}
