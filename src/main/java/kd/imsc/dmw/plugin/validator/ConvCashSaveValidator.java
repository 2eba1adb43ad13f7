/*
 * Checks cash-flow conversion configuration records before an operation. For each record, it looks
 * for stored dmw_cash_convert records with the same source cash item number that clash on
 * organization. It also looks for duplicate source or target dimension values among the record's
 * entry rows. When opType is "save", records whose enable field is "0" are skipped entirely. The
 * organization check runs twice per record: first against every enabled stored record, then
 * against stored records whose ids were collected from the batch so far.
 */
package kd.imsc.dmw.plugin.validator;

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
import kd.imsc.dmw.helper.eas.OpValidatorHelper;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 现金流量转换配置保存校验
 */
public class ConvCashSaveValidator extends AbstractImbdValidator {
    /** 操作类型 */
    private final String opType;

    /**
     * The default operation is "save", so validate skips disabled records.
     */
    public ConvCashSaveValidator() {
        this.opType = "save";
    }

    /**
     * Any opType other than "save" makes validate check every record, enabled or not.
     */
    public ConvCashSaveValidator(String opType) {
        this.opType = opType;
    }

    /**
     * Adds every field that validate and the checks read, so they are loaded on the data entities,
     * including the two entry columns compared for duplicates.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("id");
        fields.add("number");
        fields.add("org");
        fields.add("srccashnum");
        fields.add("entryentity");
        fields.add("entryentity.srcasst");
        fields.add("entryentity.tarasst");
        return fields;
    }

    @Override
    public void validate() {
        List<Object> idList = new ArrayList<>(8);
        for (int i = 0; i < this.getDataEntities().length; i++) {
            ExtendedDataEntity rowDataEntity = getDataEntities()[i];
            DynamicObject bill = rowDataEntity.getDataEntity();
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                if ("0".equals(enable)) {
                    continue;
                }
            }
            // idList grows across the loop, so when a record is checked it holds the primary keys
            // of every earlier non-skipped record plus its own; the second query below matches
            // stored rows with those ids.
            idList.add(bill.getPkValue());
            // 判断组织数据是否重复
            this.judgeIfEqual(rowDataEntity, new QFilter("enable", "=", "1"));
            this.judgeIfEqual(rowDataEntity, new QFilter("id", "in", idList));
            // 判断源维度是否重复
            this.judgeSrcDimension(rowDataEntity);
            // 判断目标维度是否重复
            this.judgeTarDimension(rowDataEntity);
        }
    }

    /**
     * 判断是否当前组织或源现金项目重复（源现金流量科目+归并组织范围目标中存在一样数据+页面数据重复）
     *
     * @param rowDataEntity
     * @param qFilter
     */
    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, QFilter qFilter) {
        // Builds a map from this record's org base-data ids to org names, then queries
        // dmw_cash_convert with the given filter. It collects one message line per stored row that
        // has the same srccashnum and a different id, and either has no org when the record has
        // none, or has an org id the record also has.
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection easOrges = (DynamicObjectCollection) bill.get("org");
        Object srcId = bill.get("id");
        // 源现金项目
        String srcCashNum = (String) bill.get("srccashnum");
        Map<Object, String> map = new HashMap<>(8);
        StringBuilder sb = new StringBuilder();
        String selectProperties = "id,number,org,org.fbasedataid,srccashnum";
        // Org rows whose fbasedataid is null are ignored, so a record whose org rows are all empty
        // is treated like one with no organization.
        for (DynamicObject item : easOrges) {
            DynamicObject easOrg = item.getDynamicObject("fbasedataid");
            if (easOrg != null) {
                map.put(easOrg.getPkValue(), easOrg.getString("name"));
            }
        }
        DynamicObjectCollection entryEntries = QueryServiceHelperUtils.query("dmw_cash_convert", selectProperties,
            new QFilter[] {qFilter});
        for (DynamicObject entry : entryEntries) {
            String tempDocNum = entry.getString("number");
            Object tempSrcId = entry.get("id");
            // A stored row with no organization reads as org id 0 here, which the branch below
            // treats as an empty organization range.
            long tempOrgId = entry.getLong("org.fbasedataid");
            String tempSrcCashNum = entry.getString("srccashnum");
            // Rows with a different source cash number, and the record's own stored row, produce
            // no message. Example: a record with srccashnum C1 and org A, against a stored row
            // with C1 and org A, gets the second message naming A. If both sides have no org, the
            // record gets the first message.
            if (!srcCashNum.equals(tempSrcCashNum) || tempSrcId.equals(srcId)) {
            } else if (tempOrgId == 0 && map.size() == 0) {
                // 源现金项目匹配现金流量映射-归并组织范围为空
                sb.append(ResManager
                    .loadKDString("该单据中源现金流量项目编码%1$s与%2$s单据中数据重复，请复核数据。",
                        "ConvCashMapPlugin_1", "imsc-dmw-platform", srcCashNum, tempDocNum))
                    .append('\n');
            } else if (map.containsKey(tempOrgId)) {
                // 源现金项目匹配现金流量映射-归并组织范围不为空
                sb
                    .append(ResManager.loadKDString("该单据中%1$s+源现金流量项目编码%2$s与%3$s单据中数据重复，请复核数据。",
                        "ConvCashMapPlugin_0", "imsc-dmw-platform", map.get(tempOrgId), srcCashNum, tempDocNum))
                    .append('\n');
            }
        }
        // The message lines are joined by newlines; the trailing newline is removed so the
        // combined text becomes one error on the record.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            addErrorMessage(rowDataEntity, sb.toString());
        }
    }

    /**
     * 判断源维度是否重复
     * 
     * @param rowDataEntity
     */
    private void judgeSrcDimension(ExtendedDataEntity rowDataEntity) {
        // Delegates the duplicate search over the srcasst column to
        // OpValidatorHelper.judgeEntryDymDup with a row-pair message template; a non-empty result
        // becomes an error on the record.
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "srcasst", "ConvAccountMapPlugin_3",
            ResManager.loadKDString("该单据中源核算维度第%1$s行与第%2$s行重复，请复核数据。", "ConvAccountMapPlugin_3",
                "imsc-dmw-platform"));

        if (errMsg.length() > 0) {
            this.addErrorMessage(rowDataEntity, errMsg);
        }
    }

    /**
     * 判断目标维度是否重复
     * 
     * @param rowDataEntity
     */
    private void judgeTarDimension(ExtendedDataEntity rowDataEntity) {
        // Runs the same helper on the tarasst column with its own message key and template.
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "tarasst", "ConvAccountMapPlugin_4",
            ResManager.loadKDString("该单据中目标核算维度第%1$s行与第%2$s行重复，请复核数据。", "ConvAccountMapPlugin_4",
                "imsc-dmw-platform"));

        if (errMsg.length() > 0) {
            this.addErrorMessage(rowDataEntity, errMsg);
        }
    }
}
