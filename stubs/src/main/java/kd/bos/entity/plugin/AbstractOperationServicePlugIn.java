package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Stand-in for the platform's operation plug-in: named in the entity's metadata
 * ("operations": {key: {"plugins": [...]}}) and run by
 * kd.bos.servicehelper.operation.OperationServiceHelper: onAddValidators before the validators,
 * endOperationTransaction after the operation was done.
 */
public abstract class AbstractOperationServicePlugIn {
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the operation before the events. */
    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = result;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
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

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
