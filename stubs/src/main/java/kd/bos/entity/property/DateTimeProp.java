package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's date field property (metadata type "date").
 */
public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        super("date");
    }
}
