package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete service: deletes data entities (with their entries) from
 * the tables of their entity; deleteOperate runs the entity's operation through
 * OperationServiceHelper.
 */
public class DeleteServiceHelper {

    /** Deletes the data entities of the keys; returns how many were deleted. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }

    /** Deletes the data entities that match; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(EntityMetadataCache.getDataEntityType(entityName), Orm.queryPrimaryKeys(entityName, filters, null, -1));
    }

    public OperationResult deleteOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, option);
    }
}
