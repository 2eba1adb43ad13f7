package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's multi-class reference field (metadata type "itemclass T"): a
 * reference whose entity is named, row by row, by the value of the row's field T.
 */
public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String typePropName) {
        super(null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    /** The entity the row's reference points to, null when its type field is empty. */
    public String getBaseEntityId(DynamicObject row) {
        String entity = row.getString(typePropName);
        return entity == null || entity.isEmpty() ? null : entity;
    }
}
