package kd.imsc.imbd.validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the platform's shared base of validators: validate() calls the subclass's public
 * method named after the operation key that takes the data entities (save(ExtendedDataEntity[])
 * for "save"), when it has one; a subclass may instead override validate().
 */
public abstract class AbstractImbdValidator extends AbstractValidator {

    @Override
    public void validate() {
        Method method;
        try {
            method = getClass().getMethod(getOperateKey(), ExtendedDataEntity[].class);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            method.invoke(this, (Object) getDataEntities());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an error about that data entity. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}
