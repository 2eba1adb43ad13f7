package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's result of an operation: the primary keys it was done on, the
 * errors and warnings the validators and operation plug-ins added, and its message. It succeeds
 * when no error (ErrorLevel Error or FatalError) was added.
 */
public class OperationResult {
    private String operateKey;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public OperationResult() {
    }

    public OperationResult(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public boolean isSuccess() {
        return infos.stream().noneMatch(i -> i.getLevel() == null || i.getLevel().isError());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    /** Every error and warning, in the order they were added. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    /** Takes the other result's messages and successful keys into this one. */
    public void mergeOperateResult(OperationResult other) {
        infos.addAll(other.infos);
        successPkIds.addAll(other.successPkIds);
    }
}
