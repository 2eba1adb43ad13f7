package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's argument of AbstractOperationServicePlugIn.endOperationTransaction:
 * the operation key and the data entities the operation was done on.
 */
public class EndOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
