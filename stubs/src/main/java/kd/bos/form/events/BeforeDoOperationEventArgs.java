package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event before an operation runs on a form; a plug-in may cancel it. The source is the operation.
 */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
