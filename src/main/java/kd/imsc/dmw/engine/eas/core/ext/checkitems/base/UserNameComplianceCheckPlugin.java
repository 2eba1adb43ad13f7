/*
 * Validates user numbers in T_PM_User against NAME_PATTERN, but only when the enableusernamecheck
 * flag of the bos_user bill parameter is on. Otherwise it returns a log with status "A" at once,
 * without querying. When enabled, each user row is checked first for a present number and then for
 * allowed characters. Each failure adds one type "A" fix entry, and the collected entries are
 * written into the log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.param.ParameterReader;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * @desc: 检查EAS系统中 用户名合规性<br/>
 * 条件：用户参数启用了用户名校验<br/>
 * 1、用户名：为空或包含不允许的字符；<br/>
 */
public class UserNameComplianceCheckPlugin extends AbstractCheckPlugin {


    /**
     * Allows CJK characters U+4E00–U+9FA5, ASCII letters, digits and underscore, with at least one
     * character and no leading or trailing underscore. For example, "zhang_san" matches, "_admin"
     * and "admin_" fail, and "a.b" fails on the dot.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(?!_)[\\u4e00-\\u9fa5a-zA-Z0-9_]+(?<![_])$");

    public UserNameComplianceCheckPlugin() {
        super("bos_user", "T_PM_User");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        final CheckItemLog checkItemLog = new CheckItemLog();
        // Read before any query, so a disabled setting skips the database entirely.
        final DynamicObject bosUser = ParameterReader.getBillParameter("bos_user");
        boolean isCheck = bosUser.getBoolean("enableusernamecheck");
        if (!isCheck) {
            // Status is set directly, and buildCheckItemLog is not called on this early-return
            // path.
            checkItemLog.setStatus("A");
            return checkItemLog;
        }
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // The left join selects no person columns and keeps every user row, even one with no
        // matching person.
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_PM_User as a "
            + "left join T_BD_Person as b on a.FPERSONID = b.fid";
        try (DataSet resultList = executePageQuery(service, sql, null)) {
            if (!CommonUtils.isNull(resultList)) {
                String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform", new Object[]{});
                String easFieldName = ResManager.loadKDString("用户名（T_PM_User表的编码）", "AbstractComplianceCheckPlugin_12",
                    "imsc-dmw-platform", new Object[]{});
                String errorMsg;
                while (resultList.hasNext()) {
                    final Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    // 人员编码
                    errorMsg = verifyDataIsNull(easNum, easNumberName);
                    // An empty number is reported alone; continue keeps the pattern check from
                    // also running on it.
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, easNum, easName, errorMsg);
                        continue;
                    }
                    // 用户名合规性校验
                    errorMsg = verifyDataCompliance(easNum, easId, easFieldName, NAME_PATTERN);

                    if (StringUtils.isNotEmpty(errorMsg)) {
                        buildFixDataList("A", easId, easNum, easName, errorMsg);
                    }
                }
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
