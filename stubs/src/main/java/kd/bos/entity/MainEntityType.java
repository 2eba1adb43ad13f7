package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's main entity type of a form or entity, read from its metadata file
 * by EntityMetadataCache.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entry type, sub-entries included, by entry id. */
    public Map<String, EntryType> getAllEntities() {
        Map<String, EntryType> all = new LinkedHashMap<>();
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntryType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                all.put(p.getName(), entryType);
                collectEntries(entryType, all);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
