/*
 * Wraps a check item record and turns two of its fields into structures that are ready to use: the
 * micro JSON text becomes microMap, which the cloud, app, service, method and parameter-list
 * getters read, and the paramentry rows become varMap. build(DynamicObject) is what fills both
 * maps and the service flow id; the public constructor alone leaves the maps empty and the id at
 * zero. The second build overload first loads the record by id and entity, then goes through the
 * first.
 */
package kd.imsc.dmw.engine.eas.core.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.utils.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MigrateCheckItemConfig extends AbstractObjConfig {

    /** 云Number,AppNumber,服务名,方法---KEY */
    private Map<String, Object> microMap = new HashMap<>(16);

    /** 变量标识 --- 变量值列表（按逗号拆分） */
    public Map<String, Object> varMap = new HashMap<>(16);

    // Copied from the record's serviceflowid field by build().
    private long serviceFlowId;

    public String getPlugin() {
        return getObj().getString("plugin");
    }

    public MigrateCheckItemConfig(DynamicObject obj) {
        super(obj);
    }

    public String getCloudNumber() {
        // Lower-cases the cloud value, so micro must contain a cloud entry for this call to return
        // normally.
        return ((String)microMap.get("cloud")).toLowerCase();
    }

    public String getAppNumber() {
        return (String)microMap.get("appid");
    }

    /**
     * eas前置对象Id列表
     * 
     * @return 前置对象Id列表
     */
    public List<Object> getCheckObjectIds() {
        // Three outcomes: no migration object gives an immutable empty list, an empty easobjectid
        // gives an empty mutable list, and otherwise each semicolon-separated part is parsed as a
        // Long, e.g. "101;102" gives [101, 102]; a non-numeric part throws NumberFormatException.
        DynamicObject migObj = getObj().getDynamicObject("migrationobject");
        if (migObj == null) {
            return Collections.emptyList();
        }
        List<Object> iscObjPks = new ArrayList<>(16);
        String easObject = migObj.getString("easobjectid");
        if (StringUtils.isEmpty(easObject)) {
            return iscObjPks;
        }
        String[] split = easObject.split(";");
        for (String id : split) {
            iscObjPks.add(Long.valueOf(id));
        }
        return iscObjPks;
    }

    public List<Map<String, Object>> getCustormParams() {
        // Unchecked cast of the list entry from micro; null when micro has no list.
        return (List)microMap.get("list");
    }

    public String getServiceName() {
        return (String)microMap.get("servicename");
    }

    public String getMethod() {
        return (String)microMap.get("method");
    }

    public static MigrateCheckItemConfig build(DynamicObject obj) {
        MigrateCheckItemConfig migrateCheckItemConfig = new MigrateCheckItemConfig(obj);
        String micro = migrateCheckItemConfig.getObj().getString("micro");
        if (StringUtils.isNotEmpty(micro)) {
            // An empty micro skips this step and leaves microMap empty, so its getters then return
            // null.
            Map map = JSONObject.parseObject(micro, Map.class);
            migrateCheckItemConfig.setMicroMap(map);
        }

        DynamicObjectCollection paramEntry = migrateCheckItemConfig.getObj().getDynamicObjectCollection("paramentry");
        Map<String, Object> params = new HashMap<>(8);
        // Each row maps its variable number to its comma-split default values, e.g. "a,b" becomes
        // [a, b]; rows with an empty default are left out, and a repeated variable number keeps
        // the list from the last such row.
        for (DynamicObject param : paramEntry) {
            String varsign = param.getString("varsign.number");
            String defaultValue = param.getString("defaultvalue");
            if (StringUtils.isNotEmpty(defaultValue)) {
                String[] values = defaultValue.split(",");
                List<String> valueList = new ArrayList<>(Arrays.asList(values));
                params.put(varsign, valueList);

            }
        }
        migrateCheckItemConfig.setVarMap(params);
        long serviceflowid = obj.getLong("serviceflowid");
        migrateCheckItemConfig.setServiceFlowId(serviceflowid);
        return migrateCheckItemConfig;
    }

    /**
     * 取明细项配置信息
     * 
     * @param id 数据ID
     * @param entityNum 实体标识
     * @return 配置信息，数据不存在时返回null
     */
    public static MigrateCheckItemConfig build(Long id, String entityNum) {
        // Returns null instead of building when no record matches the id and entity.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityNum);
        if (dynamicObject == null) {
            return null;
        }
        return MigrateCheckItemConfig.build(dynamicObject);
    }

    private void setMicroMap(Map<String, Object> microMap) {
        this.microMap = microMap;
    }

    public Map<String, Object> getMicroMap() {
        return this.microMap;
    }

    public long getServiceFlowId() {
        return serviceFlowId;
    }

    public void setServiceFlowId(long serviceFlowId) {
        this.serviceFlowId = serviceFlowId;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, Object> varMap) {
        this.varMap = varMap;
    }
}
