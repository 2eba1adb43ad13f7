package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's check-box field property (metadata type "bool").
 */
public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
        super("bool");
    }
}
