package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.Orm;

/**
 * Stand-in for the platform's save service: writes data entities to the tables of their entity
 * (kd.bos.orm.impl.Orm: insert or update by key, a key of 0 gets a new id, entries replaced).
 * saveOperate runs the entity's "save" operation (plug-ins, validators) through
 * OperationServiceHelper.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return save(objects);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
