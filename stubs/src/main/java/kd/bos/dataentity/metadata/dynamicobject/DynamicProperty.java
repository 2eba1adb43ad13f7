package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's property of a dynamic type. Its kind is the field type of the
 * metadata file (text, mtext, decimal, int, long, bool, date, ref, mulref, combo, entry; id and seq
 * for the keys): it decides the default value and the column type. A key, or a reference to an
 * entity, whose key is a text (metadata "pk": "text") is marked text-keyed: a varchar column.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private boolean dbIgnore;
    private String kind;
    private boolean textKey;
    private DynamicObjectType parent;

    public DynamicProperty() {
        this("text");
    }

    public DynamicProperty(String kind) {
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column, empty when the property is not stored. */
    @Override
    public String getAlias() {
        return dbIgnore || alias == null ? "" : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The field type of the metadata file. */
    public String getKind() {
        return kind;
    }

    protected void setKind(String kind) {
        this.kind = kind;
    }

    /** True when the key this property holds (its own or a referenced one) is a text. */
    public boolean isTextKey() {
        return textKey;
    }

    public void setTextKey(boolean textKey) {
        this.textKey = textKey;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new data entity holds. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "int":
            case "seq":
                return 0;
            case "long":
                return 0L;
            case "id":
                return textKey ? "" : 0L;
            case "mtext":
                return new LocaleString("");
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** A copy for a cloned type. */
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
