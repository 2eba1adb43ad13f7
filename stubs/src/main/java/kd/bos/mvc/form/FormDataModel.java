package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The stand-in's form data model: one data entity of the form's entity type, with the current row
 * of each entry. A field is found in the header or in the entry that declares it; a value set
 * outside beginInit/endInit is told to the view's plug-ins (propertyChanged). A multi-reference
 * field takes primary keys (an array or a collection) as well as rows; a reference (and each item
 * of a multi-reference) set by primary key holds the stored data entity of that key (the key alone
 * when there is none).
 */
public class FormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(FormView view, MainEntityType entityType) {
        this.view = view;
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /** Replaces the data entity (a loaded record). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The argument is ignored in this stub, which always returns the data entity with all its
     * entry rows; the platform's includes the entry rows only when the argument is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            set(dataEntity, key, value, 0);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("Entry " + entry + " has no row " + row);
        }
        set(rows.get(row), key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        IDataEntityProperty property = target.getDynamicObjectType().findProperty(key);
        if (property instanceof MulBasedataProp) {
            value = mulRows((MulBasedataProp)property, target, value);
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
            && String.valueOf(value).matches("-?[1-9]\\d*")) {
            value = loadRef(property instanceof ItemClassProp ? ((ItemClassProp)property).getBaseEntityId(target)
                : ((BasedataProp)property).getBaseEntityId(), value);
        }
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel == 0) {
            dataChanged = true;
        }
        boolean mul = property instanceof MulBasedataProp;
        if (initLevel == 0 && property != null && (mul || !Objects.equals(old, now))) {
            ChangeData change = new ChangeData(target, row, mul ? null : old, now);
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change}));
        }
    }

    private static Object loadRef(String entityId, Object pk) {
        com.alibaba.fastjson.JSONObject meta = entityId == null ? null : EntityMetadataCache.getMetadataJson(entityId);
        DynamicObject stored = meta == null || meta.getString("table") == null ? null
            : BusinessDataServiceHelper.loadSingle(pk, entityId);
        return stored == null ? pk : stored;
    }

    private static List<DynamicObject> mulRows(MulBasedataProp property, DynamicObject owner, Object value) {
        List<DynamicObject> rows = new ArrayList<>();
        Collection<?> items = value == null ? new ArrayList<>()
            : value instanceof Object[] ? Arrays.asList((Object[])value)
            : value instanceof Collection ? (Collection<?>)value : List.of(value);
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject)item).getDynamicObjectType() == itemType) {
                rows.add((DynamicObject)item);
            } else {
                DynamicObject row = new DynamicObject(itemType);
                row.set("fbasedataid", item instanceof DynamicObject || !String.valueOf(item).matches("-?[1-9]\\d*")
                    ? item : loadRef(property.getBaseEntityId(), item));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The entry declaring the field, or null for a header field (or an unknown key). */
    public String entryOf(String key) {
        if (entityType.findProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntryType> e : entityType.getAllEntities().entrySet()) {
            if (e.getValue().findProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The entry holding the entry (or null when it is one of the header's). */
    private String parentEntryOf(String entryKey) {
        for (Map.Entry<String, EntryType> e : entityType.getAllEntities().entrySet()) {
            IDataEntityProperty p = e.getValue().findProperty(entryKey);
            if (p instanceof EntryProp) {
                return e.getKey();
            }
        }
        return null;
    }

    public boolean isEntry(String key) {
        return entityType.getAllEntities().containsKey(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = currentRows.getOrDefault(entryKey, 0);
        return Math.min(row, Math.max(getEntryRowCount(entryKey) - 1, 0));
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (row.getDynamicObjectType().findProperty("seq") != null) {
            row.set("seq", rows.size());
        }
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** The field's property, in the header or in an entry; null for an unknown key. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? entityType.findProperty(key) : entityType.getAllEntities().get(entry).findProperty(key);
    }

    /** Sets a value as the form's initial one: no propertyChanged, no change to the data. */
    @Override
    public void initValue(String key, Object value) {
        beginInit();
        try {
            setValue(key, value);
        } finally {
            endInit();
        }
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /**
     * An empty body in this stub, whose model lives only in memory; the platform's writes the
     * model's data to the page's cache so that later requests find it.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
    }
}
