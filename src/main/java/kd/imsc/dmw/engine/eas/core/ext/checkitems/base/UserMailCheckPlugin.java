/*
 * Checks the FEMAIL column of T_BD_Person rows where it is not null. Each row must first have a
 * person number, checked through verifyDataIsNull. Rows that pass are matched against
 * EMAIL_PATTERN by the inherited verifyDataCompliance, and any failure adds one type "A" fix entry
 * with that message. The log is built from the collected entries after the DataSet is closed.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * @description: 
     检查eas邮箱信息<br>
     1、人员编码为空或邮箱号码不合规；<br>
 */
public class UserMailCheckPlugin extends AbstractCheckPlugin {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile(
                    "^([a-zA-Z0-9_\\-\\.\\/]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,6}|[0-9]{1,3})(\\]?)$");

    public UserMailCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // Null addresses are filtered out here and never reported, while empty strings still reach
        // the pattern check.
        String sql = "SELECT FID,FNUMBER ,FName_l2,FEMAIL  FROM T_BD_Person as a where FEMAIL is not null";
        try (DataSet resultList = executePageQuery(service, sql, null)) {
            if (!CommonUtils.isNull(resultList)) {
                String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                        "imsc-dmw-platform", new Object[]{});
                String easFieldName = ResManager.loadKDString("邮箱号码", "AbstractComplianceCheckPlugin_11",
                    "imsc-dmw-platform", new Object[]{});
                String errorMsg;
                while (resultList.hasNext()) {
                    final Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object num = result.get("fnumber");
                    // Holds the FEMAIL value that is checked against the pattern below.
                    Object idCard = result.get("femail");
                    // 人员编码
                    errorMsg = verifyDataIsNull(num, easNumberName);
                    // A missing number is reported alone; continue stops the email check for that
                    // row.
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, num, easName, errorMsg);
                        continue;
                    }
                    // 邮箱号码合规性校验
                    errorMsg = verifyDataCompliance(idCard, easId, easFieldName, EMAIL_PATTERN);
                    // 邮箱号码不合规
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, num, easName, errorMsg);
                    }
                }
            }
        }
        // Called after the loop and after the DataSet closes, whether or not any entries were
        // added.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
