package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the platform's error (or warning) of an operation, kept in its OperationResult.
 */
public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private ErrorLevel level;
    private Object pkValue;
    private String title;
    private String message;
    private int dataEntityIndex = -1;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The index of the data entity in the operation's batch, -1 when the error is about none. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
