package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.impl.Tables;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's base data reference check: a base data entry is referenced when a
 * row of any stored entity with metadata (its header or an entry) holds it in a reference field.
 */
public class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    public static boolean isRefrenced(String entityNumber, Object pk) {
        for (String id : Tables.metadataIds()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(id);
            if (type.getAlias() != null && isRefrenced(id, type, "", entityNumber, pk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRefrenced(String id, DynamicObjectType type, String prefix, String entityNumber,
            Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp && entityNumber.equals(((BasedataProp) p).getBaseEntityId())
                    && QueryServiceHelper.exists(id, new QFilter[]{new QFilter(prefix + p.getName(), "=", pk)})) {
                return true;
            }
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && prefix.isEmpty()
                    && isRefrenced(id,
                    ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName() + ".",
                    entityNumber, pk)) {
                return true;
            }
        }
        return false;
    }
}
