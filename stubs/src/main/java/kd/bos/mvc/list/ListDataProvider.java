package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's row provider of a list: the rows of the list's entity that meet
 * its filters, read through the ORM (QueryServiceHelper), one flat row per data entity with "id"
 * and each field of the main entity (a reference gives its id). The list view sets the entity,
 * the filters and the order; code may give a list its own provider (a subclass) through
 * BeforeCreateListDataProviderArgs.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The rows from index start (0 based), at most limit of them; none for an entity without metadata. */
    public DynamicObjectCollection getData(int start, int limit) {
        if (EntityMetadataCache.getMetadataJson(entityId) == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        if (type.getAlias().isEmpty()) {
            return new DynamicObjectCollection(type, null);
        }
        List<String> selectors = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                selectors.add(p.getName());
            }
        }
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, String.join(",", selectors),
            qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && i - start < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
