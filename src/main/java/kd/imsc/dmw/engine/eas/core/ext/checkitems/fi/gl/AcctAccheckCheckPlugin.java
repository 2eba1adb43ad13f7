/*
 * Finds accounting subjects in T_BD_ACCOUNTVIEW that have FAC set to '1' but no FCAA value. The
 * company's number and name are attached from T_Org_BaseUnit. Every matching account becomes a fix
 * entry under key "A", and all entries share one localized message. The message is recorded once
 * for the check item, and the log is built after the dataset is closed.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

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
 * 会计科目-“往来核算”与核算维度
 */
public class AcctAccheckCheckPlugin extends AbstractCheckPlugin {

    /**
     * Both an empty string and null in FCAA count as missing. The left join keeps accounts whose
     * company cannot be found, and their orgname and orgnum are then null.
     */
    private static final String sql = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a "
            + "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID "
            + "where a.FAC  = '1' and (a.FCAA = '' or a.FCAA  is null)";

    public AcctAccheckCheckPlugin() {
        super("T_BD_AccountView");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sql, null);
        try {
            String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目勾选“往来核算”但无核算维度。",
                    "AcctAccheckCheckPlugin_1", "imsc-dmw-platform",
                    new Object[]{});
            // The message is recorded only when at least one account matches.
            if (!CommonUtils.isNull(resultList)) {
                this.buildErrMsg(detailErrMsg);
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object easNum = result.get("fnumber");
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    this.buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailErrMsg);
                }
            }
        } finally {
            // Closing in finally releases the dataset even when building a fix entry throws.
            if (resultList != null)
                resultList.close();
        }

        // The log is built from the message and entries recorded above. When nothing matched, it
        // holds neither.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
