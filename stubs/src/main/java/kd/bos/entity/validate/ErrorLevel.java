package kd.bos.entity.validate;

/**
 * Stand-in for the platform's level of a validation message: Error and FatalError stop the
 * operation of the data entity they are about, Warning and Info do not.
 */
public enum ErrorLevel {
    Info, Warning, Error, FatalError;

    /** Whether a message of this level stops the operation. */
    public boolean isError() {
        return this == Error || this == FatalError;
    }
}
