/*
 * Validates account mapping records on save, or on the operation named when the validator is
 * built. For each record it runs four checks in order. First, the source account number must not
 * already be mapped by another record for the same organizations. Second, target dimension values
 * must be filled where needed. Third, neither source nor target dimensions may repeat across entry
 * rows. Fourth, every target dimension must belong to the target account's dimensions. The
 * duplicate check queries stored mapping records, and the dimension check queries the account
 * table. Each failure is added as an error on the record being checked.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.eas.OpValidatorHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @desc 科目映射保存校验器
 */
public class ConvAccountSaveValidator extends AbstractImbdValidator {
    /**
     * Only the exact value "save" makes disabled records skip validation; any other value checks
     * every record.
     */
    private final String opType;

    public ConvAccountSaveValidator() {
        this.opType = "save";
    }

    public ConvAccountSaveValidator(String opType) {
        this.opType = opType;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("id");
        fields.add("number");
        fields.add("org");
        fields.add("srcacctnum");
        fields.add("taracctnum");
        fields.add("entryentity");
        fields.add("entryentity.srcasst");
        fields.add("entryentity.tarasstval");
        fields.add("entryentity.tarasst");
        return fields;
    }

    @Override
    public void validate() {
        // Collects the primary keys of records processed so far in this batch, the current one
        // included, for the second duplicate query.
        List<Object> idList = new ArrayList<>(8);
        for (int i = 0; i < getDataEntities().length; i++) {
            ExtendedDataEntity rowDataEntity = getDataEntities()[i];
            DynamicObject bill = rowDataEntity.getDataEntity();
            // 保存
            if ("save".equals(this.opType)) {
                String enable = bill.getString("enable");
                // Under save, a record whose enable value is "0" is skipped entirely and its id is
                // not added to the list.
                if ("0".equals(enable)) {
                    continue;
                }
            }
            idList.add(bill.getPkValue());
            // 启用状态的映射单据，源科目编码需要唯一
            judgeIfEqual(rowDataEntity, new QFilter("enable", "=", "1"));
            judgeIfEqual(rowDataEntity, new QFilter("id", "in", idList));
            // 源核算维度为空且目标核算维度不为空时，目标核算维度值编码必录
            judgeAccDimension(rowDataEntity);
            // 判断源核算维度是否重复
            judgeSrcDimension(rowDataEntity);
            // 判断目标核算维度是否重复
            judgeTarDimension(rowDataEntity);
            // 判断目标核算维度是否属于目标科目
            judgeAccountDimension(rowDataEntity);
        }
    }

    /**
     * 启用状态的映射单据，源科目编码需要唯一。若有重复的，进行提示。 若存在核算组织，在单据中若组织与源科目编码组合重复，进行提示
     */
    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, QFilter qFilter) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // 本单据
        DynamicObjectCollection easOrges = (DynamicObjectCollection) bill.get("org");
        Object srcId = bill.get("id");
        String srcAccNum = (String) bill.get("srcacctnum");
        // key：组织id；val：组织名称
        Map<Long, String> map = new HashMap<>(8);
        StringBuilder errMsg = new StringBuilder();
        for (DynamicObject item : easOrges) {
            DynamicObject easOrg = item.getDynamicObject("fbasedataid");
            if (easOrg != null) {
                map.put(easOrg.getLong("id"), easOrg.getString("name"));
            }
        }
        // 按条件查询科目映射记录
        DynamicObjectCollection accountConvertArray = QueryServiceHelperUtils.query("dmw_acc_convert",
                "id,number,org," + "org.number,org.fbasedataid,srcacctnum", new QFilter[]{qFilter});
        // 判断是否 与 本单据重复
        for (DynamicObject accountConvert : accountConvertArray) {
            // 组织的基础资料字段 若无组织 那是空
            String tempDocNum = accountConvert.getString("number");
            Object tempSrcId = accountConvert.get("id");
            long tempOrgId = accountConvert.getLong("org.fbasedataid");
            String tempSrcAccNum = accountConvert.getString("srcacctnum");
            // 源科目编码均一致
            if (srcAccNum.equals(tempSrcAccNum) && !srcId.equals(tempSrcId)) {
                // 首先判断组织 都无组织
                if (tempOrgId == 0L && map.size() == 0) {
                    String msg = ResManager.loadKDString("该单据中源科目编码%1$s与%2$s单据中数据重复，请复核数据。",
                            "ConvAccountMapPlugin_2", "imsc-dmw-platform", srcAccNum, tempDocNum);
                    errMsg.append(msg).append('\n');
                } else if (map.containsKey(tempOrgId)) {
                    // 组织相同
                    String msg = ResManager.loadKDString("该单据中%1$s+源科目编码%2$s与%3$s单据中数据重复，请复核数据。",
                            "ConvAccountMapPlugin_0", "imsc-dmw-platform", map.get(tempOrgId), srcAccNum,
                            tempDocNum);
                    errMsg.append(msg).append('\n');
                }
            }
        }
        if (errMsg.length() > 0) {
            // The trailing newline is removed so all conflicts form one error message.
            errMsg.deleteCharAt(errMsg.length() - 1);
            addErrorMessage(rowDataEntity, errMsg.toString());
        }
    }

    /**
     * 源核算维度为空且目标核算维度不为空时，目标核算维度值编码必录
     */
    private void judgeAccDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntries) {
            DynamicObject srcAsst = entry.getDynamicObject("srcasst");
            DynamicObject tarAsst = entry.getDynamicObject("tarasst");
            String accNum = entry.getString("tarasstval");
            // Each failing entry row adds its own error, so three such rows give three messages.
            if (srcAsst == null && tarAsst != null && StringUtils.isBlank(accNum)) {
                String msg = ResManager.loadKDString("当“源核算维度”为空，“目标核算维度”不为空时，“目标核算维度值-编码”必录。", "ConvAccountMapPlugin_1",
                        "imsc-dmw-platform");
                addErrorMessage(rowDataEntity, msg);
            }
        }
    }

    /**
     * 判断源核算维度是否重复
     */
    private void judgeSrcDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "srcasst", "ConvAccountMapPlugin_3",
                ResManager.loadKDString("该单据中源核算维度第%1$s行与第%2$s行重复，请复核数据。", "ConvAccountMapPlugin_3",
                        "imsc-dmw-platform"));
        // The helper's result is used as an error only when non-empty, so a bill with no repeated
        // source dimension gets no message.
        if (errMsg.length() > 0) {
            addErrorMessage(rowDataEntity, errMsg);
        }
    }

    /**
     * 判断目标核算维度是否重复
     */
    private void judgeTarDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // Same duplicate check as for source dimensions, applied to the tarasst field with its own
        // message.
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "tarasst", "ConvAccountMapPlugin_4",
                ResManager.loadKDString("该单据中目标核算维度第%1$s行与第%2$s行重复，请复核数据。", "ConvAccountMapPlugin_4",
                        "imsc-dmw-platform"));
        if (errMsg.length() > 0) {
            addErrorMessage(rowDataEntity, errMsg);
        }
    }

    /**
     * 判断目标核算维度是否均在目标科目的核算维度中
     */
    private void judgeAccountDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // 本单据的目标科目编码
        String tarAccNum = bill.getString("taracctnum");
        // A blank target account number skips this check entirely.
        if (StringUtils.isNotBlank(tarAccNum)) {
            StringBuilder errMsg = new StringBuilder();
            // 根据科目编码查询科目
            QFilter qFilter = new QFilter("number", "=", tarAccNum);
            // 目标科目中核算维度编码
            Set<String> originalNumList = new HashSet<>(8);
            // bd_accountview returns one row per dimension entry of the matching account, and each
            // row's dimension number is gathered into the set.
            DynamicObjectCollection accountEntries = QueryServiceHelper.query("bd_accountview",
                    "id,number,name,checkitementry," + "checkitementry.asstactitem.number,"
                            + "checkitementry.asstactitem.name",
                    new QFilter[]{qFilter});
            // 为空直接返回 不做数据校验
            if (CommonUtils.isNull(accountEntries)) {
                // If no account has this number, the entries are not checked at all.
                return;
            }
            for (DynamicObject entry : accountEntries) {
                if (entry != null) {
                    String tempNum = entry.getString("checkitementry.asstactitem.number");
                    // A row without a dimension number adds nothing; if no row has one, every
                    // filled target dimension below is reported.
                    if (tempNum != null) {
                        originalNumList.add(tempNum);
                    }
                }
            }

            // 目标核算维度
            DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntries) {
                if (entry != null) {
                    DynamicObject tarDimension = entry.getDynamicObject("tarasst");
                    if (tarDimension != null) {
                        String fillNum = tarDimension.getString("number");
                        String fillName = tarDimension.getString("name");
                        // 找不到
                        if (!originalNumList.contains(fillNum)) {
                            String msg = ResManager
                                    .loadKDString("该单据中目标科目的核算维度无%s核算维度，请复核数据。", "ConvAccountMapPlugin_5",
                                            "imsc-dmw-platform", fillName);
                            errMsg.append(msg).append('\n');
                        }
                    }
                }
            }
            if (errMsg.length() > 0) {
                errMsg.deleteCharAt(errMsg.length() - 1);
                addErrorMessage(rowDataEntity, errMsg.toString());
            }
        }
    }
}
