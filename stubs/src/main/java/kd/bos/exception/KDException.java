package kd.bos.exception;

/**
 * Stand-in for the platform's base runtime exception: the message is the error code's message
 * formatted with the arguments.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final transient ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null || msg.isEmpty()) {
            return args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : msg;
        }
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
