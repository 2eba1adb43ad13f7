package kd.bos.isc.util.except;

/**
 * Stand-in for the integration service's business exception: its message is what the user sees.
 */
public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }
}
