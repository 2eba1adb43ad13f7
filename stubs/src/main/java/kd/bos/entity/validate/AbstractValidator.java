package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the platform's validator of an operation: run by
 * kd.bos.servicehelper.operation.OperationServiceHelper over the operation's data entities; the
 * messages it adds go into the operation's result, and an error stops the operation of that
 * entity.
 */
public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperationResult result = new OperationResult();

    /** The fields the validator reads; the stand-in loads whole entities, so this only collects. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    /** Called by the operation before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option,
        ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, null, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level,
            dataEntity == null ? null : dataEntity.getBillPkId());
        info.setDataEntityIndex(dataEntity == null ? -1 : dataEntity.getDataEntityIndex());
        info.setTitle(title);
        info.setMessage(message);
        result.addErrorInfo(info);
    }
}
