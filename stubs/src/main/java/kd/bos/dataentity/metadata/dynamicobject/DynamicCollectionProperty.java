package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the platform's collection property (entries, multi-select references): its rows
 * are data entities of the item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String kind, DynamicObjectType itemType) {
        super(kind);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public DynamicProperty copy() {
        DynamicCollectionProperty copy = (DynamicCollectionProperty) super.copy();
        copy.itemType = itemType.copy();
        return copy;
    }
}
