/*
 * Reports T_PM_User rows with FTYPE '20' whose FPERSONID is null or empty, meaning users not
 * linked to an employee. doExecute opens an IscService on the parameter's DB link and pages the
 * query through executePageQuery. It then records one general message, adds one type "A" fix entry
 * per such user and finally one fixed type "B" entry. buildCheckItemLog writes the collected state
 * into the returned log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * @Desc: 检查内容：EAS系统中未关联人员的用户<br/>
 */
public class UserAssociateCheckPlugin extends AbstractCheckPlugin {

    public UserAssociateCheckPlugin() {
        super("isc_value_conver_rule", "T_PM_User");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // Both null and '' are tested, because IS NULL alone would miss rows that store an empty
        // string.
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_PM_User as a " +
                "where (a.FPERSONID is null or a.FPERSONID = '' ) and a.FTYPE = '20'";
        try (DataSet resultList = executePageQuery(service, sql, null)) {
            // Everything inside, including the "B" entry, is skipped when CommonUtils.isNull
            // reports the result set as null.
            if (!CommonUtils.isNull(resultList)) {
                String errMsg = ResManager.loadKDString("EAS系统中存在用户未关联员工的数据", "UserAssociateCheckPlugin_0", "imsc-dmw-platform",
                        new Object[]{});
                buildErrMsg(errMsg);
                while (resultList.hasNext()) {
                    final Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object num = result.get("fnumber");
                    // Each unlinked user becomes one "A" entry carrying the same general message.
                    buildFixDataList("A", easId, num, easName, errMsg);
                }

                // 增加一个默认人员指向
                String name = ResManager.loadKDString("员工_个人信息-人员(EAS850-当前苍穹)", "UserAssociateCheckPlugin_1",
                        "imsc-dmw-platform", new Object[]{});
                // Appended once after the loop, so it follows every "A" entry. It carries a fixed
                // ID, a fixed number and the localized default-person name, and it is added
                // whenever the null check passed, even if the loop found no rows.
                buildFixDataList("B", 707220783235202048L, "1105ECEF", name, errMsg);
            }
        }
        // Runs after try-with-resources has closed the DataSet, and also when nothing was found.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
