package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: full data entities from the platform
 * database, with entries and references loaded two levels deep (kd.bos.orm.impl.Orm). Every
 * property is loaded whatever the selectors say. loadSingle gives null when nothing matches.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = Orm.queryPrimaryKeys(entityName, filters, orderBy, top);
        return Orm.load(EntityMetadataCache.getDataEntityType(entityName), ids);
    }

    /** Page pageIndex (from 0) of pageSize data entities. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<Object> ids = Orm.queryPrimaryKeys(entityName, filters, orderBy, -1);
        int from = Math.min(ids.size(), Math.max(0, pageIndex) * pageSize);
        return Orm.load(EntityMetadataCache.getDataEntityType(entityName), ids.subList(from, Math.min(ids.size(), from + pageSize)));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return load(pkArray, (IDataEntityType) type);
    }

    public static DynamicObject[] load(Object[] pkArray, IDataEntityType type) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
        return Orm.load(main, Arrays.asList(pkArray));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Orm.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = load(entityName, null, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * Goes to the database on every call and keeps no cache, unlike the platform's method of this
     * name, which reads through a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** Fills the references of the data entities from the database (two levels). */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object o : dataEntities) {
            rows.add((DynamicObject) o);
        }
        if (!rows.isEmpty()) {
            Orm.loadReferences(rows.get(0).getDynamicObjectType(), rows);
        }
    }
}
