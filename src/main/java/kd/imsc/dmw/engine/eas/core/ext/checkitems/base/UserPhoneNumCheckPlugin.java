/*
 * Checks the mobile phone numbers of person records in the EAS database. doExecute first calls
 * checkEnableVerify, which reads the telephone format configuration; if that turns checking off,
 * an empty log is returned. Otherwise it reads T_BD_Person rows that have an FCELL value. Each row
 * is checked first for a person number and then, through the overridden verifyDataCompliance, for
 * a valid phone number. A row that fails is added to the fix data list under key "A", and
 * buildCheckItemLog builds the result from the collected messages.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 账号-手机
 */
public class UserPhoneNumCheckPlugin extends AbstractCheckPlugin {
    public UserPhoneNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);

        // When checking is switched off, the log is still built, so the check item reports a
        // result with no rows.
        boolean isCheck = checkEnableVerify();
        if (!isCheck) {
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }

        // Rows with a null FCELL never reach the validator, but rows holding an empty string do.
        String sql = "SELECT a.FID,a.FNUMBER,a.fname_l2,a.FCELL FROM T_BD_Person as a where FCELL is not null";
        DataSet resultList = executePageQuery(service, sql, null);
        try {
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform",
                    new Object[0]);
            String easFieldName = ResManager.loadKDString("手机号", "AbstractComplianceCheckPlugin_4", "imsc-dmw-platform",
                    new Object[0]);
            if (!CommonUtils.isNull(resultList)) {
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    // idCard holds the fcell value, which is the phone number being validated.
                    Object idCard = result.get("fcell");
                    // The person number is checked first, and continue skips phone validation, so
                    // each row adds at most one fix entry.
                    String errMsg = verifyDataIsNull(easNum, easNumberName);
                    if (StringUtils.isNotEmpty(errMsg)) {
                        this.buildFixDataList("A", easId, easNum, easName, errMsg);
                        continue;
                    }
                    // pattern is passed as null because the override validates with
                    // PhoneI18nValidator instead of a regular expression.
                    errMsg = verifyDataCompliance(idCard, easId, easFieldName, null);
                    if (StringUtils.isNotEmpty(errMsg)) {
                        this.buildFixDataList("A", easId, easNum, easName, errMsg);
                    }
                }
            }
        } finally {
            // Closing in finally releases the dataset even when processing a row throws.
            if (resultList != null)
                resultList.close();
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * 验证手机号合规性
     *
     * @param verifiedField 待验证数据
     * @param easId         eas id
     * @param fieldName     字段名
     * @param pattern       正则表达式
     * @return 错误信息
     */
    @Override
    protected String verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        String phone = (String) verifiedField;
        PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone, true);
        // Any non-empty validator message marks the phone as non-compliant. The validator's own
        // text is replaced by one localized message that carries the field name.
        if (StringUtils.isNotEmpty(phoneNewValidator.getErrorMsg())) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”不合规。", "AbstractCheckPlugin_7",
                    "imsc-dmw-platform", new Object[]{fieldName});
            // The message is recorded once for the whole check item, and also returned so the
            // caller can attach it to the row.
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        // An empty string means the number is compliant, because the caller tests the result with
        // isNotEmpty.
        return "";
    }

    /**
     * 判断是否启用验证
     *
     * @return true：验证 false：不验证
     */
    private boolean checkEnableVerify() {
        // A not-null id filter selects every telephone format record.
        QFilter qFilter = QFilter.isNotNull("id");
        DynamicObjectCollection userPhones = QueryServiceHelperUtils.query("cts_telephoneformat",
                "id,entryentity.number,entryentity,entryentity.ischeck", qFilter.toArray());
        // A null query result counts as enabled, so checking goes ahead.
        if (userPhones == null) {
            return true;
        }
        // The first entry numbered TF_001 decides the result. For example, if TF_001 has ischeck
        // false, this returns false and doExecute skips the query. If no such entry exists,
        // checking stays enabled.
        for (DynamicObject entry : userPhones) {
            if ("TF_001".equals(entry.getString("entryentity.number"))) {
                return entry.getBoolean("entryentity.ischeck");
            }
        }
        return true;
    }
}
