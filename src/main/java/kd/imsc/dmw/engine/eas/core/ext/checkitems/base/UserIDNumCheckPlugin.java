/*
 * Checks T_BD_Person rows that have a non-null FIDCARDNO. doExecute pages through them and first
 * requires a person number through the inherited verifyDataIsNull, skipping the ID check when that
 * fails. It then runs the overridden verifyDataCompliance, which validates the ID card with
 * IDCardCommonUtil rather than a regex. Each failing row becomes one type "A" fix entry with the
 * first error found, and buildCheckItemLog fills the returned log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.util.IDCardCommonUtil;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * @description: 
     检查eas人员身份证号<br>
     1、人员编码为空或身份证号不合规；<br>
 */
public class UserIDNumCheckPlugin extends AbstractCheckPlugin {

    public UserIDNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // The query excludes null ID numbers, so verifyDataCompliance never gets null from here,
        // though an empty string can still arrive.
        final String sql = "SELECT a.FID,a.FNUMBER,a.fname_l2,a.FIDCARDNO FROM T_BD_Person as a where FIDCARDNO is not null";
        try (DataSet resultList = executePageQuery(service, sql, null)) {
            if (!CommonUtils.isNull(resultList)) {
                String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                        "imsc-dmw-platform", new Object[]{});
                String easFieldName = ResManager.loadKDString("身份证号", "AbstractComplianceCheckPlugin_10",
                        "imsc-dmw-platform", new Object[]{});
                String errorMsg;
                while (resultList.hasNext()) {
                    final Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    Object idCard = result.get("fidcardno");
                    // 人员编码
                    errorMsg = verifyDataIsNull(easNum, easNumberName);
                    // A non-empty message means the number is missing; continue keeps the row from
                    // producing a second entry for its ID card.
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, easNum, easName, errorMsg);
                        // Skips the ID-card check for this row.
                        continue;
                    }
                    // 身份证号校验
                    errorMsg = verifyDataCompliance(idCard, easId, easFieldName, null);
                    // 身份证号错误
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, easNum, easName, errorMsg);
                    }
                }
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    @Override
    protected String verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        // The cast expects the column value to be a String; any other type throws
        // ClassCastException here.
        String idCard = (String) verifiedField;
        IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
        // Any non-blank error text from the utility counts as a failure. Only the generic
        // localized message naming the field is used, not the utility's own text.
        if (StringUtils.isNotBlank(idCardUtil.getErrorMsg())) {
            String detailMsg = ResManager.loadKDString("EAS系统中“%s”不合规。", "AbstractCheckPlugin_7",
                    "imsc-dmw-platform", new Object[]{fieldName});
            // The message is both recorded through buildErrMsg and returned to become the row's
            // fix entry.
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        // An empty string means the ID is valid; the caller tests it with isNotEmpty.
        return "";
    }
}
