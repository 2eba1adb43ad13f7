package kd.bos.form;

/**
 * Stand-in for the platform's listener of a confirm box: the answer goes to confirmCallBack of the
 * plug-in given (or of the view's plug-ins of the class named), else of every plug-in of the view.
 */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object listener;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    /** The listener: a plug-in, a plug-in class name, or another object (the form) for all plug-ins. */
    public ConfirmCallBackListener(String callBackId, Object listener) {
        this.callBackId = callBackId;
        this.listener = listener;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getListener() {
        return listener;
    }
}
