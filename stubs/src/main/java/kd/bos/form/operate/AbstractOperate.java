package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * Stand-in for the platform's operation of a form or list: what the view's beforeDoOperation and
 * afterDoOperation event arguments carry as their source (the operation key, the entity it runs on
 * and its options).
 */
public abstract class AbstractOperate {
    private String operateKey;
    private String entityId;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
