/*
 * Checks each migration object being saved against the objects it depends on and against the
 * migration schemes that already include it. validate first runs one query for the whole batch.
 * That query builds a map from object id to the scheme rows that reference the object. validate
 * then walks every row and runs the dependency check and the scheme check on it. Both checks read
 * the issupportinit and issupportall flags, which preparePropertys requests along with the
 * dependency collection and each dependency's name. Problems are attached to the row being checked
 * as messages, and no data is changed.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migrateobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateSchemeHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @desc 迁移对象保存验证
 */
public class MigrateObjectSaveValidator extends AbstractImbdValidator {
    @Override
    public Set<String> preparePropertys() {
        // The base set is extended rather than replaced, so the fields read by the checks are
        // requested along with the base ones.
        Set<String> strings = super.preparePropertys();
        strings.add("issupportinit");
        strings.add("issupportall");
        strings.add("easobjectrelys");
        strings.add("initintegrattype");
        strings.add("allintegrattype");
        strings.add("initschemename");
        strings.add("allschemename");
        strings.add(String.join(".", "easobjectrelys", "name"));
        return strings;
    }

    @Override
    public void validate() {
        // 构造Map<迁移对象id,List<迁移方案>>
        Map<Object, List<DynamicObject>> map = buildSchemeNameMap();
        // 校验依赖迁移对象、迁移方案
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // The dependency check runs before the scheme check, so one row can carry messages
            // from both.
            checkRelyMigrateObj(rowDataEntity);
            checkMigrateScheme(map, rowDataEntity);
        }
    }

    /**
     * 校验依赖迁移对象 若存在依赖迁移对象时，当前迁移对象支持初始化/全量迁移，则校验依赖迁移对象是否支持相应能力
     *
     * @param rowDataEntity 当前数据行
     */
    private void checkRelyMigrateObj(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // 获取当前单据信息
        boolean curInit = bill.getBoolean("issupportinit");
        boolean curAll = bill.getBoolean("issupportall");
        // 存在依赖迁移对象
        DynamicObjectCollection relyObjs = bill.getDynamicObjectCollection("easobjectrelys");
        for (DynamicObject relyObj : relyObjs) {
            // fbasedataid holds the referenced migration object; a dependency row with none
            // selected is skipped.
            DynamicObject rely = relyObj.getDynamicObject("fbasedataid");
            if (rely == null) {
                continue;
            }
            String name = rely.getString("name");
            boolean init = rely.getBoolean("issupportinit");
            boolean all = rely.getBoolean("issupportall");
            if (!init && !all) {
                // 依赖对象既不支持初始化，也不支持全量迁移
                String msg = String.format(
                        ResManager.loadKDString("依赖迁移对象“%s”不支持迁移，请重新选择。", "MigrateObjectSaveValidator_0",
                                "imsc-dmw-platform"),
                        name);
                addMessage(rowDataEntity, msg);
            }
            // A dependency that supports neither mode is reported above even when the current
            // object supports neither; only the per-mode comparisons below are skipped in that
            // case.
            if (!curInit && !curAll) {
                continue;
            }
            // 依赖对象 支持迁移情况 与 迁移单据 本身 迁移情况 比对
            if (curInit && !init) {
                // For example, current init=true and all=false against a dependency with
                // init=false and all=true adds only this message.
                String msg = String.format(
                        ResManager.loadKDString("依赖迁移对象“%s”支持初始化迁移，但当前对象不支持，请重新选择。", "MigrateObjectSaveValidator_1",
                                "imsc-dmw-platform"),
                        name);
                addMessage(rowDataEntity, msg);
            }

            if (curAll && !all) {
                String msg = String.format(
                        ResManager.loadKDString("依赖迁移对象“%s”支持全量迁移，但当前对象不支持，请重新选择。", "MigrateObjectSaveValidator_2",
                                "imsc-dmw-platform"),
                        name);
                addMessage(rowDataEntity, msg);
            }
        }
    }

    /**
     * 校验迁移方案 若迁移单据支持初始化迁移或全量迁移时，检测方案是否包含其取消情况 若方案包含，则无法取消其支持
     *
     * @param map           键：迁移对象id；值：迁移方案列表
     * @param rowDataEntity 当前数据行
     */
    private void checkMigrateScheme(Map<Object, List<DynamicObject>> map, ExtendedDataEntity rowDataEntity) {
        // getBillPkId is a Long here, matching the Long keys built by buildSchemeNameMap; an
        // object with id 0 was never queried, gets null and returns early.
        List<DynamicObject> schemes = map.get(rowDataEntity.getBillPkId());
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        boolean init = rowDataEntity.getDataEntity().getBoolean("issupportinit");
        boolean all = rowDataEntity.getDataEntity().getBoolean("issupportall");
        for (DynamicObject scheme : schemes) {
            String schemeName = scheme.getString("name");
            String migrateModel = scheme.getString("migrationmodel");
            Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(migrateModel);
            // 方案包含的迁移模式在当前对象中未勾选
            boolean result = (!init && mulcomboSet.contains("A")) || (!all && mulcomboSet.contains("B"));
            // A scheme using both modes needs both flags set; it gets its own message and skips
            // the single-mode check below.
            if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
                if (init && all) {
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("迁移对象已包含在初始化迁移和全量迁移方案%1$s中，请勾选初始化迁移信息和全量迁移信息。", "MigrateObjectSaveValidator_3", "imsc-dmw-platform"),
                        schemeName);
                addMessage(rowDataEntity, msg);
                continue;
            }
            if (result) {
                String initName = ResManager.loadKDString("初始化迁移", "MigrateObjectSaveValidator_4",
                        "imsc-dmw-platform");
                String allName = ResManager.loadKDString("全量迁移", "MigrateObjectSaveValidator_5", "imsc-dmw-platform");
                // Only a single-mode scheme reaches here, so "A" picks the initialization name and
                // otherwise "B" picks the full-migration name. Example: init=false, all=true and a
                // scheme model of {A} make result true and produce the initialization message.
                String modelName = mulcomboSet.contains("A") ? initName : allName;
                String msg = String.format(
                        ResManager.loadKDString("迁移对象已包含在“%1$s”方案%2$s中，不允许取消支持%3$s。", "MigrateObjectSaveValidator_6",
                                "imsc-dmw-platform"),
                        modelName, schemeName, modelName);
                addMessage(rowDataEntity, msg);
                // Returning stops after the first single-mode conflict, so a row gets at most one
                // such message, while both-mode conflicts above keep the loop going.
                return;
            }
        }
    }

    private Map<Object, List<DynamicObject>> buildSchemeNameMap() {
        List<Object> list = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // Only objects that already have an id take part; a pk of 0 is left out. The cast
            // requires the entity's primary key to be a Long.
            if ((Long) rowDataEntity.getBillPkId() != 0L) {
                list.add(rowDataEntity.getBillPkId());
            }
        }
        // 获取实体标识
        String formId = getDataEntities()[0].getDataEntity().getDynamicObjectType().getName();
        // 通过实体标识获取方案实体标识
        String schemeFormId = MigrateSchemeHelper.getSchemeFormIdByMigrateObject(formId);
        // 查询条件：迁移对象在数组内
        QFilter qFilter = new QFilter("treeentryentity.migrateobject", "in", list);
        // 获取单据集合
        DynamicObjectCollection dmwSchemeEas = QueryServiceHelper.query(schemeFormId,
                "id,name,treeentryentity.migrateobject migrateobject,migrationmodel", qFilter.toArray());
        Map<Object, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dmwSchemeEas) {
            Object migObject = dynamicObject.getLong("migrateobject");
            // putIfAbsent creates each list once, so several schemes referencing the same object
            // collect under one key.
            map.putIfAbsent(migObject, new ArrayList<>(4));
            List<DynamicObject> scheme = map.get(migObject);
            scheme.add(dynamicObject);
        }
        return map;
    }
}
