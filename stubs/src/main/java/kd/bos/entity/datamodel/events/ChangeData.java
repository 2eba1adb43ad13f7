package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's one changed value of a property: row, old and new value.
 */
public class ChangeData {
    private DynamicObject dataEntity;
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
