package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the platform's event after an operation ran on a form: its key and result; the source is the operation.
 */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private String operateKey;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
