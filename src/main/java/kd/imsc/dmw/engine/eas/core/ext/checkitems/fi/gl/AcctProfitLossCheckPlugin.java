/*
 * Finds accounts in the EAS database whose profit-and-loss type fpltype is '0' while the FPROPERTY
 * of their account type is '4', and reports each one, with its company, for repair. It follows the
 * same flow as the other ledger checks. It runs one query through an IscService on the parameter's
 * database link and sets one error message when rows exist. It then adds one "A" fix entry per row
 * and builds the log.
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
 * @apiNote 如果科目的 损益类型字段为 非损益类科目，但是 科目类型字段 为 损益类科目，则记为异常
 *
 * select * from T_BD_AccountView as a
 * left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid
 * where a.fpltype='0' and b.FPROPERTY = '4'
 */
public class AcctProfitLossCheckPlugin extends AbstractCheckPlugin{
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 数据库主键ID
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
         // The filter on b.FPROPERTY drops any left-joined account that has no matching account
         // type row, because its FPROPERTY is null, so only accounts that have a type can be
         // reported.
         String sql = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
                 " FROM T_BD_AccountView as a " +
                 "left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid " +
                 "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
                 " where a.fpltype='0' and b.FPROPERTY = '4'";
        try (DataSet resultList = this.executePageQuery(iscService, sql, null)) {
            if(!CommonUtils.isNull(resultList)) {
                String errMsg = ResManager.loadKDString("EAS系统中存在损益类会计科目的损益类型为“非损益类科目”", "AcctProfitLossCheckPlugin_0", "imsc-dmw-platform");
                this.buildErrMsg(errMsg);

                // Each matched account becomes one fix entry; the same account can appear once per
                // company row that the view holds for it.
                while(resultList.hasNext()) {
                    Row next = resultList.next();
                    Object easId = next.get("fid");
                    Object name = next.get("fname_l2");
                    Object number = next.get("fnumber");

                    Object org_number = next.get("orgnum");
                    Object org_name = next.get("orgname");

                    this.buildFixDataList("A", easId, number, name,org_number,org_name, errMsg);
                }
            }
        }

        // This is reached whether or not anything matched, so an empty result still yields a log.
        this.buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
