package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the platform's dynamic type of a data entity, read from the metadata file
 * (kd.bos.entity.EntityMetadataCache): its name is the entity (or entry) id, its alias the table,
 * its properties the fields, with "id" first (and "seq" for entry rows). Stored rows of a child
 * type point to their parent through the parent column.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String parentColumn;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The table; empty for a type that is not stored. */
    @Override
    public String getAlias() {
        return alias == null ? "" : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property of that name; failing that, the one whose name or column matches ignoring case
     * (so "FPKID" finds "pkid"); null when there is none.
     */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null || name == null) {
            return p;
        }
        for (IDataEntityProperty q : properties) {
            if (q.getName().equalsIgnoreCase(name) || q.getAlias().equalsIgnoreCase(name)) {
                return q;
            }
        }
        return null;
    }

    /** A new data entity of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The key property: "id" ("pkid" for the rows of a multi-select reference). */
    public IDataEntityProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if ("id".equals(((DynamicProperty) p).getKind())) {
                return p;
            }
        }
        return null;
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    public void registerCollectionProperty(DynamicCollectionProperty property) {
        registerProperty(property);
    }

    private void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** The column of a stored child row that holds its parent's key (null for a main type). */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** A deep copy: registering on it leaves this type as it is. */
    public DynamicObjectType copy() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            for (IDataEntityProperty p : properties) {
                copy.registerProperty(((DynamicProperty) p).copy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
