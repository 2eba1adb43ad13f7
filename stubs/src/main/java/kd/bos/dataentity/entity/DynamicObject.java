package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * Stand-in for the platform's data entity: its DynamicObjectType (from the entity's metadata) and
 * its values by property name. A reference value is a DynamicObject of the referenced entity, an
 * entry or a multi-select reference a DynamicObjectCollection, a multi-language text a
 * LocaleString. "x_id" reads or sets the key of reference x; "x.y" reads y of reference x. A
 * name the type does not know (a
 * query row's selector, a value set by code) is kept as it is.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    /** A data entity without a type: it keeps whatever is set on it. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def != null) {
                    values.put(p.getName(), def);
                }
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The data entity this entry row belongs to (null for a main data entity). */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.findProperty(name) != null);
    }

    public Object get(String name) {
        IDataEntityProperty p = type == null ? null : type.findProperty(name);
        if (p == null) {
            if (!values.containsKey(name) && name != null && name.endsWith("_id")) {
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            int dot = name == null || values.containsKey(name) ? -1 : name.indexOf('.');
            if (dot > 0) {
                Object ref = get(name.substring(0, dot));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
            }
            // In this stub, a name that neither the type nor the set values know gives null. The
            // platform throws when a property is missing from the type.
            return values.get(name);
        }
        return get(p);
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (value == null && property instanceof DynamicCollectionProperty) {
            value = newCollection((DynamicCollectionProperty) property);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.findProperty(name);
        if (p == null && name != null && name.endsWith("_id")) {
            IDataEntityProperty ref = type == null ? null : type.findProperty(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(((DynamicProperty) ref).getKind())) {
                Object current = get(ref);
                if (!(current instanceof DynamicObject) || value == null
                        || !String.valueOf(value).equals(String.valueOf(((DynamicObject) current).getPkValue()))) {
                    set(ref, value);
                }
                return;
            }
        }
        if (p == null) {
            // In this stub, an unknown name is stored as a plain value. The platform rejects a
            // property that is missing from the type.
            values.put(name, value);
        } else {
            set(p, value);
        }
    }

    /**
     * Sets a value as the property holds it: a key given for a reference becomes a data entity of
     * the referenced entity holding only that key (BusinessDataServiceHelper.loadRefence fills it);
     * rows given for a collection are copied into this entity's own collection; an empty text given
     * for a date is no date.
     */
    public void set(IDataEntityProperty property, Object value) {
        String kind = ((DynamicProperty) property).getKind();
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(property);
            if (value != rows) {
                rows.clear();
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        if ("ref".equals(kind) && value != null && !(value instanceof DynamicObject)) {
            value = refOf(this, property, value);
        } else if ("mtext".equals(kind) && value != null && !(value instanceof ILocaleString)) {
            value = new LocaleString(value.toString());
        } else if ("date".equals(kind) && "".equals(value)) {
            value = null;
        }
        values.put(property.getName(), value);
    }

    private static Object refOf(DynamicObject row, IDataEntityProperty property, Object key) {
        if (key instanceof Number && ((Number) key).longValue() == 0L || "".equals(key)) {
            return null;
        }
        String entity = property instanceof ItemClassProp ? ((ItemClassProp) property).getBaseEntityId(row)
            : ((BasedataProp) property).getBaseEntityId();
        DynamicObject ref = new DynamicObject(entity == null ? null : EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", key);
        return ref;
    }

    private DynamicObjectCollection newCollection(DynamicCollectionProperty property) {
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        if ("mulref".equals(property.getKind())) {
            return new MulBasedataDynamicObjectCollection(itemType, this);
        }
        return new DynamicObjectCollection(itemType, this);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return v == null ? new LocaleString() : (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && !values.containsKey(name)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
