/*
 * Runs when a migration scheme is submitted. For each scheme it first reorders the tree entries by
 * execution number and renumbers seq, then checks those entries. An entry with execution number 0
 * stops the check with an error. Otherwise a helper finds objects whose dependencies run later,
 * and these are reported together as one warning listing each object and dependency pair.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @desc 迁移方案提交操作校验器
 */
public class MigrateSchemeSubmitValidator extends AbstractImbdValidator {

    /**
     * 子页签字段 名称
     */
    private static final String FIELD_TREE_ENTRY_ENTITY = "treeentryentity";

    /**
     * 序号字段 名称
     */
    private static final String FIELD_SEQ = "seq";

    @Override
    public Set<String> preparePropertys() {
        // Adds the entry fields that the sort and the checks read; seq is requested through its
        // entry path because it is written back on each entry.
        Set<String> fields = super.preparePropertys();
        fields.add("migrateobject");
        fields.add("sortnumdefault");
        fields.add("sortnumexec");
        fields.add(String.join(".", FIELD_TREE_ENTRY_ENTITY, "seq"));
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // 子页签根据sortnumexec排序
            sortByExecNum(rowDataEntity);
            // 校验依赖迁移对象执行顺序情况
            vertifyErrorSequence(rowDataEntity);
        }
    }

    /**
     * Entries are sorted by sortnumexec, smallest first. The sort is stable, so equal numbers keep
     * their current order. seq is then rewritten as 1, 2, 3 … so the stored order follows
     * execution order. This runs before the sequence check, so that check reads the reordered
     * collection.
     */
    private void sortByExecNum(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(FIELD_TREE_ENTRY_ENTITY);
        // 按执行顺序号排序
        List<DynamicObject> entryList = entryEntity.stream()
                .sorted(Comparator.comparing(n -> (n.getInt("sortnumexec"))))
                .collect(Collectors.toList());
        // 将排序后的分录重新放回分录集合中
        entryEntity.clear();
        // The sorted list was collected before clear, so the entries survive clearing and are
        // re-added in their new order.
        entryEntity.addAll(entryList);
        // 重新设置排序字段
        for (int i = 0; i < entryEntity.size(); i++) {
            entryEntity.get(i).set(FIELD_SEQ, i + 1);
        }
    }

    private void vertifyErrorSequence(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(FIELD_TREE_ENTRY_ENTITY);
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            // An execution number of 0 counts as not filled; one such entry adds a single error
            // and skips the dependency-order check.
            if (sortNumExec == 0) {
                String msg = ResManager.loadKDString("执行顺序号为空，请赋值。", "MigrateSchemeSubmitValidator_0",
                        "imsc-dmw-platform");
                addErrorMessage(dataEntity, msg);
                return;
            }
        }
        // 获取执行顺序有误的依赖迁移对象
        Map<String, List<String>> errorSequenceMap = MigrateSortNumExecHelper.getErrorSequenceMap(entryEntity,
                "dmw_migratescheme");
        // 存在执行顺序在后的依赖迁移对象
        if (!errorSequenceMap.isEmpty()) {
            String title = ResManager.loadKDString("请注意，依赖迁移对象执行顺序在后，可能导致迁移失败。",
                    "MigrateSchemeSubmitValidator_1", "imsc-dmw-platform");
            StringBuilder detail = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                String migObjName = entry.getKey();
                List<String> relyObjNameList = entry.getValue();
                for (String relyObjName : relyObjNameList) {
                    String tempMsg = String.format(
                            ResManager.loadKDString("迁移对象%1$s的依赖迁移对象%2$s执行迁移排序在后。", "MigrateSchemeSubmitValidator_2",
                                    "imsc-dmw-platform"),
                            migObjName, relyObjName);
                    // Each object and dependency pair becomes one newline-ended line, so two late
                    // dependencies of one object give two lines under the same title.
                    detail.append(tempMsg).append('\n');
                }
            }
            // The problems are added at warning level, with the title as the message and the
            // collected lines as its detail.
            addMessage(dataEntity, title, detail.toString(), ErrorLevel.Warning);
        }
    }
}
