/*
 * Flags accounts that are marked for the daily journal but are not bank, cash or cash-equivalent
 * accounts, and none of whose auxiliary item types relates to the bank-account table. The query
 * returns one row per account per item type, so a single account can appear several times. A first
 * pass collects every id, plus the ids of accounts that have a bank row. The second group is
 * removed from the first, and a second pass over a copy of the result records the remaining
 * accounts.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * @description: 检查勾选了“登日记账”但不是现金/银行/现金等价物的会计科目，辅助核算项目里必须包含银行存款。
 **/
public class AcctCashJournalCheckPlugin extends AbstractCheckPlugin {
    /**
     * This value is compared case-insensitively against FREALTIONDATAOBJECT.
     */
    private static final String SRC_BANK_TYPE = "t_bd_accountbanks";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        String sql="select a.fid,a.fnumber,a.fname_l2 as acctname,d.Fname_l2 as asstname,d.FREALTIONDATAOBJECT," +
                "org.fname_l2 as orgname,org.fnumber as orgnum from T_BD_AccountView as a " +
                "left join T_BD_AsstAccount as b on b.fid= a.FCAA " +
                "left join T_BD_AsstActGroupDetail as c on b.fid = c.FASSTACCOUNTID " +
                "left join T_BD_AsstActType as d on d.fid= c.FASSTACTTYPEID " +
                "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID " +
                "where  a.FISOUTDAILYACCOUNT = '1' and " +
                "(a.FISBANK = '0' and a.FISCASH  = '0' and a.FISCASHEQUIVALENT = '0' )";
        try(DataSet resultList = executePageQuery(service, sql,null)) {
            List<Object> idList= new ArrayList<>(8);
            List<Object> rightIdList= new ArrayList<>(8);
            DataSet copyResult = null;
            if (resultList != null) {
                // The copy is taken before the first pass consumes resultList, so that the
                // reporting pass can read the same rows again.
                copyResult = resultList.copy();
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    // An account that has no item type gets null here; equalsIgnoreCase then
                    // returns false, so the account stays in idList.
                    String relationObj = (String) result.get("frealtiondataobject");
                    idList.add(easId);
                    // 排除的结果汇总在一起。
                    if (SRC_BANK_TYPE.equalsIgnoreCase(relationObj)) {
                        rightIdList.add(easId);
                    }
                }
            }
            // removeAll drops every occurrence of an id. For example, if account X has rows for a
            // customer type and for t_bd_accountbanks, X is in rightIdList and all of its entries
            // leave idList.
            idList.removeAll(rightIdList);
            if (!idList.isEmpty()) {
                String errMsg = ResManager.loadKDString("EAS系统中存在勾选了“登日记账”的非现金类会计科目但辅助核算项目未包含银行存款（t_bd_accountbanks）。",
                        "AcctCashJournalCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
                buildErrMsg(errMsg);
                if (copyResult != null) {
                    while (copyResult.hasNext()) {
                        Row result = copyResult.next();
                        Object easId = result.get("fid");
                        // The check is made per row, so a failing account with several item-type
                        // rows is passed to buildFixDataList once for each of those rows.
                        if(idList.contains(easId)) {
                            Object easName = result.get("acctname");
                            Object easNum = result.get("fnumber");
                            Object orgNum = result.get("orgnum");
                            Object orgName = result.get("orgname");
                            buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                        }
                    }
                }
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
