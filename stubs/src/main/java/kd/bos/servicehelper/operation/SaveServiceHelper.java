package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        update(new DynamicObject[]{dataEntity});
    }

    /** Writes the data entities that are stored; one no longer (or never) stored is left out, as an update inserts nothing. */
    public static void update(DynamicObject[] dataEntities) {
        List<DynamicObject> stored = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            Object pk = o.getPkValue();
            if (pk != null && QueryServiceHelper.exists(o.getDynamicObjectType().getName(),
                new QFilter("id", "=", pk).toArray())) {
                stored.add(o);
            }
        }
        save(stored.toArray(new DynamicObject[0]));
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
