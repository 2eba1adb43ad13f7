/*
 * Carries the outcome of an integration-service call in three independent mutable fields, so a
 * caller reads isSuccess first and then either getResult or getErrorMessage.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * The outcome of a call to the integration service: success, its result or the error message.
 */
public class IscDataResult {

    private boolean success;

    /**
     * Untyped, so the caller casts it to whatever type it expects.
     */
    private Object result;

    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
