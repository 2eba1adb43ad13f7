/*
 * Validates migration schemes in two steps. First it reorders each scheme's treeentryentity rows
 * by execution order number and renumbers seq. Then it checks the order. Any row with execution
 * number 0 gives one error and stops the check for that scheme. Otherwise, each row's migration
 * object is read for its dependency objects, and any dependency that is also in the scheme but has
 * a larger execution number is collected. All such pairs are reported together as one warning
 * rather than an error. The public helper methods build id-to-number, id-to-name and
 * id-to-dependency maps that getErrorSequenceMap combines.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @description: 迁移方案校验
 */
public class DmwSchemeSubValidator extends AbstractImbdValidator {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String F_BASE_DATA_ID = "fbasedataid";

    /**
     * Loads the tree entry rows with the migration object, both sort number columns and seq; the
     * dependency list is read from the loaded migration object.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("treeentryentity");
        fields.add("treeentryentity.migrateobject");
        fields.add("treeentryentity.sortnumdefault");
        fields.add("treeentryentity.sortnumexec");
        fields.add("treeentryentity.seq");
        return fields;
    }

    @Override
    public void validate() {
        // Sorting runs before the check, so the rows are reordered even when the check then
        // reports an error or a warning.
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 按执行顺序号排序
            sortByExecNum(rowDataEntity);
            // 验证执行顺序非法性
            vertifyErrorSequence(rowDataEntity);
        }
    }

    /**
     * 按执行顺序号排序
     * 
     * @param rowDataEntity
     */
    private void sortByExecNum(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        // Sorts ascending by sortnumexec. The stream sort is stable, so rows with equal numbers
        // keep their previous relative order.
        List<DynamicObject> entryList =
            entryEntity.stream().sorted(Comparator.comparing(n -> n.getInt("sortnumexec"))).collect(Collectors.toList());
        // Clearing and re-adding the same rows reorders the collection in place. seq is then
        // renumbered from 1 in the new order.
        entryEntity.clear();
        entryEntity.addAll(entryList);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = entryEntity.get(i);
            item.set("seq", i + 1);
        }
    }

    /**
     * 校验方案的执行顺序有误值，例如依赖对象的执行顺序在后
     * 
     * @param dataEntity
     */
    private void vertifyErrorSequence(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        // One error is added for the whole scheme at the first zero number. The return skips the
        // dependency comparison, so no warning is added on top.
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec == 0) {
                String msg = ResManager.loadKDString("执行顺序号为空，请赋值。", "DmwSchemeSubValidator_0", "imsc-dmw-platform");
                this.addErrorMessage(dataEntity, msg);
                return;
            }
        }

        Map<String, List<String>> errorSequenceMap = getErrorSequenceMap(entryEntity);
        if (!errorSequenceMap.isEmpty()) {
            String title =
                ResManager.loadKDString("请注意，依赖迁移对象执行顺序在后，可能导致迁移失败。", "DmwSchemeSubValidator_1", "imsc-dmw-platform");
            StringBuilder detail = new StringBuilder();

            // Each pair of migration object and late dependency becomes one line of the detail
            // text, using the object names.
            for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                String tempMsg;
                String migObjName = entry.getKey();
                List<String> relyObjNameList = entry.getValue();
                for (String relyObjName : relyObjNameList) {
                    tempMsg = String.format(ResManager.loadKDString("迁移对象%1$s的依赖迁移对象%2$s执行迁移排序在后。",
                        "DmwSchemeSubValidator_2", "imsc-dmw-platform"), migObjName, relyObjName);
                    detail.append(tempMsg).append('\n');
                }
            }
            // Reported at warning level, with the title as the message and the pairs as detail.
            this.addMessage(dataEntity, title, detail.toString(), ErrorLevel.Warning);
        }
    }

    /**
     * 获取执行顺序有误值的标识map
     */
    public Map<String, List<String>> getErrorSequenceMap(DynamicObjectCollection entryentity) {
        // 1、构造一个map，key为对象id，value为执行顺序号
        Map<String, Integer> idSortnumMap = getObjIdSequenceMap(entryentity);

        // All three maps are keyed by the migration object's id string.
        Map<String, String> objIdNameMap = getObjIdNameMap(entryentity);

        // 2、再构造一个map，key为对象id，value为依赖对象id
        Map<String, List<String>> relyObjIdMap = getRelyObjIdMap(entryentity);

        // 3、key为迁移对象名称，value为依赖对象名称
        Map<String, List<String>> errorSequenceMap = new HashMap<>(8);
        // 4、将依赖对象和其执行顺序号进行对比
        for (DynamicObject item : entryentity) {
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String migObjId = migObj.getString(ID);
            // Objects with no dependency entry have no list here and are skipped.
            List<String> relyObjIdList = relyObjIdMap.get(migObjId);
            if (relyObjIdList != null) {
                Integer migObjNum = idSortnumMap.get(migObjId);
                String migObjName = objIdNameMap.get(migObjId);
                List<String> relyObjNameList = new ArrayList<>(8);
                for (String relyId : relyObjIdList) {
                    String relyName = objIdNameMap.get(relyId);
                    Integer relyNum = idSortnumMap.get(relyId);
                    // Only dependencies that are rows in this scheme are compared, and only a
                    // strictly larger number is flagged. Example: X at 2 depending on Y at 5 gives
                    // X with [Y]. If Y is at 1, at 2, or absent from the scheme, nothing is
                    // reported.
                    if (idSortnumMap.containsKey(relyId) && relyNum > migObjNum) {
                        relyObjNameList.add(relyName);
                    }
                }
                if (!relyObjNameList.isEmpty()) {
                    // 处理同一个迁移对象多个依赖被覆盖问题
                    List<String> tempList = errorSequenceMap.get(migObjName);
                    if (tempList != null) {
                        relyObjNameList.addAll(tempList);
                    }
                    errorSequenceMap.put(migObjName, relyObjNameList);
                }
            }
        }
        return errorSequenceMap;
    }

    /**
     * If a migration object appears in several rows, the last row's execution number is the one
     * kept.
     */
    public Map<String, Integer> getObjIdSequenceMap(DynamicObjectCollection entryentity) {
        Map<String, Integer> idSortnumMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // 获取迁移对象
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String id = migObj.getString(ID);
            Integer sortnumExec = item.getInt("sortnumexec");
            idSortnumMap.put(id, sortnumExec);
        }
        return idSortnumMap;
    }

    public Map<String, List<String>> getRelyObjIdMap(DynamicObjectCollection entryentity) {
        Map<String, List<String>> relyObjIdMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // 获取迁移对象
            DynamicObject migObj = (DynamicObject)item.get("migrateobject");
            // 获取依赖对象
            DynamicObjectCollection relyObjList = (DynamicObjectCollection)migObj.get("easobjectrelys");
            // Objects with an empty dependency collection get no map entry. Dependency rows whose
            // base data is null are left out of the id list.
            if (!relyObjList.isEmpty()) {
                List<String> relyObjIdList = new ArrayList<>(8);
                for (int j = 0; j < relyObjList.size(); j++) {
                    DynamicObject relyObj = ((DynamicObject)relyObjList.get(j)).getDynamicObject(F_BASE_DATA_ID);
                    if (relyObj != null) {
                        String relyObjId = relyObj.getString(ID);
                        relyObjIdList.add(relyObjId);
                    }
                }
                // 获取迁移对象id，放入map
                String id = migObj.getString(ID);
                relyObjIdMap.put(id, relyObjIdList);
            }
        }
        return relyObjIdMap;
    }

    /**
     * If names repeat for one id across rows, the last row's name is kept.
     */
    public Map<String, String> getObjIdNameMap(DynamicObjectCollection entryentity) {
        Map<String, String> idNameMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // 获取迁移对象
            DynamicObject migObj = item.getDynamicObject("migrateobject");

            // 获取迁移对象id和name，放入map
            String id = migObj.getString(ID);
            String name = migObj.getString(NAME);
            idNameMap.put(id, name);
        }
        return idNameMap;
    }
}
