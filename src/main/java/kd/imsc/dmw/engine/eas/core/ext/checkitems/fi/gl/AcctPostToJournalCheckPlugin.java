/*
 * Flags ledger accounts in the connected EAS database that have the bank or cash flag set while
 * the journal-output flag FISOUTDAILYACCOUNT is '0', and records each one, with its company, as
 * data to fix. doExecute opens an IscService on the parameter's database link and runs one query.
 * When rows come back, it writes one shared error message and then adds one fix entry per row. It
 * builds the log last.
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
 * <p>
 * <strong>科目启用“出日记账”</strong>
 * <p>
 * 检查规则：
 * <p>
 * 1.查询T_BD_AccountView 会计科目基础资料多业务单元视图，基础资料多业务单元，因此查询时关联业务单元基础资料。
 * <p>
 * 2.过滤条件：
 * <p>
 * 		1）勾选了银行科目或现金科目的；
 * <p>
 *      2）出日记账 未勾选的
 * <p>
 * <p><b>z_identify</b>: AcctPostToJournalCheckPlugin</p>
 */
public class AcctPostToJournalCheckPlugin extends AbstractCheckPlugin{
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        // The log is filled only at the end by buildCheckItemLog, after the error message and the
        // fix rows have been added.
        CheckItemLog checkItemLog = new CheckItemLog();

        // 数据库主键ID
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 如果勾选了  银行科目 或者 现金科目， 但是没有勾选 出日记账 的 科目

         String sql = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
                 " ,a.FISBANK " +
                 " ,a.FISCASH " +
                 " ,a.FISOUTDAILYACCOUNT " +
                 " " +
                 " FROM T_BD_AccountView as a " +
                 "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
                 "where (a.FISBANK = '1' or a.FISCASH ='1') " +
                 "and a.FISOUTDAILYACCOUNT ='0'";
        // try-with-resources closes the result set whether or not any rows matched.
        try (DataSet resultList = this.executePageQuery(iscService, sql, null)) {
            if(!CommonUtils.isNull(resultList)) {
                String errMsg = ResManager.loadKDString("EAS系统中存在勾选了“现金科目”或“银行科目”但未勾选“出日记账”的会计科目。", "AcctPostToJournalCheckPlugin_0", "imsc-dmw-platform");
                this.buildErrMsg(errMsg);

                while(resultList.hasNext()) {
                    Row next = resultList.next();

                    Object easId = next.get("fid");
                    Object name = next.get("fname_l2");
                    Object number = next.get("fnumber");


                    Object org_number = next.get("orgnum");
                    Object org_name = next.get("orgname");

                    // Every row is tagged "A" and carries the same errMsg, so all flagged accounts
                    // share one message.
                    this.buildFixDataList("A", easId, number, name,org_number,org_name, errMsg);
                }
            }
        }

        // This runs on both paths, so a database with no matching accounts still returns a log,
        // with no error message or fix rows added by this run.
        this.buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
