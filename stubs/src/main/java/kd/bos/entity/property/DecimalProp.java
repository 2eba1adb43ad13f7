package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's decimal field property (metadata type "decimal").
 */
public class DecimalProp extends DynamicProperty {

    public DecimalProp() {
        super("decimal");
    }
}
