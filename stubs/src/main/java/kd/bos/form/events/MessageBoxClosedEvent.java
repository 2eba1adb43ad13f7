/*
 * Callback id, answer and custom value of a confirm box, fixed when built.
 */
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.MessageBoxResult;

/**
 * Stand-in for the platform's event when the user answers a confirm box.
 */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String callBackId;
    private MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
