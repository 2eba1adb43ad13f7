package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the platform's entry property: its rows are data entities of the entry type.
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(EntryType itemType) {
        super("entry", itemType);
    }
}
