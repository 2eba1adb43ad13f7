/*
 * Reports EAS accounts whose account type FPROPERTY is not '0' but that have at least one of the
 * bank, cash or cash-equivalent flags set to '1'. Each match is recorded with its company as an
 * "A" fix entry under one shared message. doExecute runs a single query through an IscService
 * built from the parameter's database link, fills the error message and fix list only when rows
 * exist, and then builds the log.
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
 * <strong>科目属性异常</strong>
 * <p>
 * 检查规则：
 * <p>
 * 	1.查询T_BD_AccountView 会计科目基础资料多业务单元视图，基础资料多业务单元，因此查询时关联业务单元基础资料。
 * <p>
 * 	2.过滤条件：
 * <p>
 *      1）T_BD_AccountType.FPROPERTY != 0
 *      2）并且 勾选了 银行科目、现金科目、现金等价物 其中之一，则为异常
 * <p>
 * <p><b>z_identify</b>: AcctPropertyCheckPlugin</p>
 * <p> -- sql编写： -- </p>
 * <p>
 *      SELECT * FROM T_BD_AccountView as a
 *      left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid
 *      where b.FPROPERTY != '0' and (a.fisbank = '1' or a.FISCASH = '1'  or a.FISCASHEQUIVALENT = '1' )
 * <p>
 */
public class AcctPropertyCheckPlugin extends AbstractCheckPlugin{
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 数据库主键ID
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
         // A row matches when any one of the three flags is '1'; for example, an account whose
         // type has FPROPERTY '1' and that has only FISCASHEQUIVALENT set is reported. An account
         // with no type row has a null FPROPERTY, fails the != '0' test and is not reported.
         String sql = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
                 " FROM T_BD_AccountView as a " +
                 "left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid " +
                 "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
                 " where b.FPROPERTY != '0' and (a.fisbank = '1' or a.FISCASH = '1' or a.FISCASHEQUIVALENT = '1' )";
        // The result set is closed automatically when the block ends, including when no rows
        // match.
        try (DataSet resultList = this.executePageQuery(iscService, sql, null)) {
            if(!CommonUtils.isNull(resultList)) {
                // The message is loaded once, before the loop, and every fix entry reuses it.
                String errMsg = ResManager.loadKDString("EAS系统中存在非“资产类”或非“共同类”会计科目但勾选了“现金科目”、“银行科目”、“现金等价物”其中某个参数。", "AcctPropertyCheckPlugin_0", "imsc-dmw-platform");
                this.buildErrMsg(errMsg);

                while(resultList.hasNext()) {
                    Row next = resultList.next();

                    Object easId = next.get("fid");
                    Object name = next.get("fname_l2");
                    Object number = next.get("fnumber");

                    Object org_number = next.get("orgnum");
                    Object org_name = next.get("orgname");

                    // The organization number and name come from the left-joined T_Org_BaseUnit
                    // and are null when FCOMPANYID has no match.
                    this.buildFixDataList("A", easId, number, name,org_number,org_name, errMsg);
                }
            }
        }

        // The log is built after the loop so that it includes every fix entry added above.
        this.buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
