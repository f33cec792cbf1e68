package cn.m4399.operate.service.archive;

import androidx.annotation.NonNull;

/**
 * Error reported by the cloud archive service, carrying its result code.
 */
public class ArchiveException extends Exception {
    /**
     * This is the service's own result code. Listeners receive 3, not this value.
     */
    private final int code;

    public ArchiveException(int code, @NonNull String errorMsg) {
        super(errorMsg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        return ArchiveException.class.getName() + ": " + getCode() + ": " + getLocalizedMessage();
    }
}
