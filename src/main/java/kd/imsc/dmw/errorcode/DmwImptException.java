/*
 * A checked exception, so callers of executeImport must handle or declare it; the int code is
 * fixed at construction and read back through getCode, beside the usual message and cause.
 */
package kd.imsc.dmw.errorcode;

/**
 * An error of the data import, with its code (404 missing, 500 failed, 1001 bad file, ...).
 */
public class DmwImptException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public DmwImptException(String message, int code) {
        super(message);
        this.code = code;
    }

    public DmwImptException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
