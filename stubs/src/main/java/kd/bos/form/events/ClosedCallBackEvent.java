package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event a parent gets when a form it showed closes: the action id and returned data.
 */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
