package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's integer field property (metadata type "int").
 */
public class IntegerProp extends DynamicProperty {

    public IntegerProp() {
        super("int");
    }
}
