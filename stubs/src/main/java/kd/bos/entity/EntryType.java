package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's entry type: the type of an entry's rows (table of the entry).
 */
public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
