/*
 * Validates general value-mapping configuration records by checking each record's entryentity rows
 * for duplicates. When opType is "save", records with enable "0" are skipped. Within one record,
 * rows are keyed by srcnum plus tarnum. For each srcnum, the EAS organizations in each row's
 * orgentry are tracked. A repeated pair, a repeated organization, or more than one row without any
 * organization is reported with both 1-based row numbers.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.mservice.CommonMappingtUpgradeServiceImpl;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @description: 通用取值映射配置保存校验
 */
public class ConvGeneralSaveValidator extends AbstractImbdValidator {
    /** 操作类型 */
    private final String opType;

    /**
     * The default operation is "save", so validate skips disabled records.
     */
    public ConvGeneralSaveValidator() {
        this.opType = "save";
    }

    /**
     * Any opType other than "save" makes validate check every record.
     */
    public ConvGeneralSaveValidator(String opType) {
        this.opType = opType;
    }

    /**
     * Loads the entry columns and the orgentry collection that judgeEntryRowDup reads.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("entryentity");
        fields.add("org");
        fields.add("entryentity.srcnum");
        fields.add("entryentity.tarnum");
        fields.add("orgentry");
        return fields;
    }

    @Override
    public void validate() {
        CommonMappingtUpgradeServiceImpl i = new CommonMappingtUpgradeServiceImpl();
        i.beforeExecuteSqlWithResult(null, null, null, null);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                if ("0".equals(enable)) {
                    continue;
                }
            }
            // 判断源对象编码、目标对象编码及EAS组织是否重复
            this.judgeEntryRowDup(rowDataEntity);
        }
    }

    /**
     * 判断源对象编码、目标对象编码及EAS组织是否重复
     * 
     * @param rowDataEntity
     */
    private void judgeEntryRowDup(ExtendedDataEntity rowDataEntity) {
        // Walks the rows once, in order. numRowMap remembers the first row index for each srcnum
        // and tarnum pair. orgMap holds, for each srcnum, a map from org id to the latest row
        // index that used it. Stored indexes are 0-based and are shown in messages plus one.
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        Map<String, Integer> numRowMap = new HashMap<>(8);
        Map<String, Map<Long, Integer>> orgMap = new HashMap<>(8);
        for (int i = 0; i < entryEntries.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntries.get(i);
            String number = entry.getString("srcnum");
            String tarNumber = entry.getString("tarnum");
            // Example: srcnum A with tarnum B gives key "A&&B". A later row with the same pair is
            // reported against the first row that had it.
            String key = number + "&&" + tarNumber;
            orgMap.putIfAbsent(number, new HashMap<>(8));
            Map<Long, Integer> easOrgs = orgMap.get(number);

            DynamicObjectCollection orgEntrys = entry.getDynamicObjectCollection("orgentry");
            // A row with an empty orgentry is recorded under the fixed empty key, since no org id
            // exists to track it by.
            if (CollectionUtils.isEmpty(orgEntrys)) {
                emptryDeal(rowDataEntity, i, easOrgs);
            }

            for (DynamicObject orgEntry : orgEntrys) {
                // 获取EAS组织
                DynamicObject fbasedataid = orgEntry.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    // A null organization counts as an empty row only when it is the sole org row;
                    // inside a larger orgentry it is simply skipped.
                    if (orgEntrys.size() == 1) {
                        emptryDeal(rowDataEntity, i, easOrgs);
                    }
                    continue;
                }
                Long orgid = (Long)fbasedataid.getPkValue();
                String orgName = fbasedataid.getLocaleString("name").getLocaleValue();
                Integer integer = easOrgs.get(orgid);
                // The same srcnum already used this org in an earlier row, so the earlier row and
                // this row are reported together with the org name.
                if (integer != null) {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("该单据中同源对象编码第%1$s行与第%2$s行EAS组织(%3$s)重复，请复核数据。",
                            "ConvGeneralMapPlugin_2", "imsc-dmw-platform", integer + 1, String.valueOf(i + 1),
                            orgName));
                }
                // Overwrites with the current row, so a third occurrence of an org is reported
                // against the second row, not the first.
                easOrgs.put(orgid, i);
            }
            orgMap.put(number, easOrgs);
            if (numRowMap.containsKey(key)) {
                // 源对象+目标对象的重复
                this.addErrorMessage(rowDataEntity,
                    ResManager.loadKDString("该单据中源对象编码第%1$s行与第%2$s行数据重复，请复核数据。",
                        "ConvGeneralMapPlugin_0", "imsc-dmw-platform", numRowMap.get(key) + 1,
                        String.valueOf(i + 1)));
            } else {
                // Only the first row of each pair is stored, so every later duplicate of that pair
                // is reported against that first row.
                numRowMap.put(key, i);
            }
        }
    }

    /**
     * 以固定键记录EAS组织为空的行，同源对象编码下出现多行为空时报错
     */
    private void emptryDeal(ExtendedDataEntity rowDataEntity, int i, Map<Long, Integer> easOrgs) {
        // The constant 99999999 is the org-map key for rows without an organization. If an earlier
        // row under the same srcnum already holds it, both rows are reported, and the key then
        // moves to this row.
        Long emptykey = 99999999L;
        Integer integer = easOrgs.get(emptykey);
        if (integer != null) {
            this.addErrorMessage(rowDataEntity,
                ResManager.loadKDString("该单据中同源对象编码第%1$s行与第%2$s行EAS组织不能全部为空，请复核数据。",
                    "ConvGeneralMapPlugin_1", "imsc-dmw-platform", integer + 1, String.valueOf(i + 1)));
        }
        easOrgs.put(emptykey, i);
    }
}
