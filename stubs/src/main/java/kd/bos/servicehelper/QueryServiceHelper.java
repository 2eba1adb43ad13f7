package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat rows of an entity's tables in the platform
 * database (see kd.bos.orm.impl.Query for the selector paths). Selectors are "a,b.c,entry.x alias";
 * each row is keyed by the selector text or its alias; a reference selected alone gives its key
 * and an entry field gives one row per entry row. orderBy is "a desc,b"; top &lt;= 0 means all.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Orm.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return Orm.queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The rows of query() as a DataSet, columns named by the row keys. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = rows.getDynamicObjectType();
        String[] names = new String[type.getProperties().size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            IDataEntityProperty p = type.getProperties().get(i);
            names[i] = p.getName();
            types[i] = dataType(((DynamicProperty) p).getKind());
        }
        RowMeta rm = RowMetaFactory.createRowMeta(names, types);
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(rm);
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            b.append(values);
        }
        return b.build();
    }

    private static DataType dataType(String kind) {
        switch (kind) {
            case "long":
                return DataType.LongType;
            case "int":
            case "seq":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "bool":
                return DataType.BooleanType;
            case "date":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
