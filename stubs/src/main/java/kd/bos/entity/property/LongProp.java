package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's long-integer field property (metadata type "long").
 */
public class LongProp extends DynamicProperty {

    public LongProp() {
        super("long");
    }
}
