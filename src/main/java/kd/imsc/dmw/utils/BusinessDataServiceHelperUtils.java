/*
 * Forwards each call unchanged to BusinessDataServiceHelper and returns its result, under the same
 * load, loadSingle, newDynamicObject and loadRefence names. No overload adds checks, caching or
 * state of its own, so null keys, empty filters and failures behave exactly as they do in the
 * helper. The overloads differ only in how records are chosen. One way is by primary keys with a
 * metadata type. The other is by entity name with selected properties and a filter array, plus
 * optional ordering, a row limit or a page.
 */
package kd.imsc.dmw.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataServiceHelperUtils {
    public static Object[] load(Object[] pkArray, IDataEntityType type) {
        return BusinessDataServiceHelper.load(pkArray,type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters){
        return BusinessDataServiceHelper.load(entityName,selectProperties,filters);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type){
        return BusinessDataServiceHelper.load(pkArray,type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy){
        return BusinessDataServiceHelper.load(entityName,selectProperties,filters,orderBy);
    }
    /**
     * Same query as the four-argument overload, with the top value forwarded as is.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,int top){
        return BusinessDataServiceHelper.load(entityName,selectProperties,filters,orderBy,top);
    }
    /**
     * pageIndex and pagesize pass through untouched, so their numbering base is whatever the
     * helper expects.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,int pageIndex,int pagesize){
        return BusinessDataServiceHelper.load(entityName,selectProperties,filters,orderBy,pageIndex,pagesize);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type){
        return BusinessDataServiceHelper.loadSingle(pk,type);
    }
    public static DynamicObject loadSingle(Object pk, String entityName){
        return BusinessDataServiceHelper.loadSingle(pk,entityName);
    }
    public static DynamicObject loadSingle(String entityName, QFilter[] filters){
        return BusinessDataServiceHelper.loadSingle(entityName,filters);
    }
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters){
        return BusinessDataServiceHelper.loadSingle(entityName,selectProperties,filters);
    }

    public static DynamicObject newDynamicObject(String entityName){
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static void loadRefence(Object[] dataEntitys, IDataEntityType type){
        BusinessDataServiceHelper.loadRefence(dataEntitys,type);
    }

}
