/*
 * Thin static wrappers over QueryServiceHelper that pass entity name, selected fields, filters,
 * order and row limit straight through. Only two methods add behaviour. The top-limited query
 * swaps a null result for an empty collection, and queryAsMapById groups the returned rows by
 * their id field.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryServiceHelperUtils {

        public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.queryOne(entityName, selectFields, filters);
        }

        public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.query(entityName, selectFields, filters);
        }

        public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
            return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        }

        /**
         * Callers can iterate the result without a null check, because a null from the platform
         * becomes a new empty DynamicObjectCollection.
         */
        public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
            DynamicObjectCollection collection =  QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
            return collection == null ? new DynamicObjectCollection() : collection;
        }

        public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
            return QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBys, top);
        }

        /**
         * Checks a single primary key, while the overload below checks whether any row matches the
         * filters.
         */
        public static boolean exists(String entityName, Object pkId) {
            return QueryServiceHelper.exists(entityName, pkId);
        }

        public static boolean exists(String entityName, QFilter[] qFilters) {
            return QueryServiceHelper.exists(entityName, qFilters);
        }

        public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }

        public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
        }

        /**
         * selectFields must include id, because each row is keyed by getLong("id"). Rows that
         * share an id collect in one list in query order, so ids 1, 1, 2 give {1: [row1, row2], 2:
         * [row3]}. Keys are boxed Long values, so look them up with a long such as 1L; an int key
         * boxes to Integer and finds nothing. A null or empty query result returns an empty map.
         */
        public static Map<Object, List<DynamicObject>> queryAsMapById(String entityName, String selectFields, QFilter[] filters) {
            DynamicObjectCollection result = QueryServiceHelper.query(entityName, selectFields, filters);
            Map<Object, List<DynamicObject>> map = new HashMap<>(8);
            if(Objects.nonNull(result) && !result.isEmpty()){
                for (DynamicObject object : result) {
                    List<DynamicObject> list = map.getOrDefault(object.getLong("id"), new ArrayList<>(8));
                    list.add(object);
                    map.put(object.getLong("id"), list);
                }
            }
            return map;
        }

}
