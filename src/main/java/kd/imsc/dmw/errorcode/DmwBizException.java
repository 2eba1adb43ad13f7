/*
 * Has three constructors; the two that take a cause share one path, which builds an ErrorCode with
 * an empty code and the message, and they differ only in argument order.
 */
package kd.imsc.dmw.errorcode;

import kd.bos.exception.KDBizException;

/**
 * The workbench's business exception: its message is what the user is shown.
 */
public class DmwBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public DmwBizException(String message) {
        super(message);
    }

    public DmwBizException(String message, Throwable cause) {
        super(cause, new kd.bos.exception.ErrorCode("", message));
    }

    public DmwBizException(Throwable cause, String message) {
        this(message, cause);
    }
}
