/*
 * Reports accounts in the EAS source database whose auxiliary account type does not cover every
 * accounting item type of a comparison account, in two separate checks. The
 * auxiliary-account-to-item-type map is built first and shared by both checks. The first check
 * compares each account with its parent in the same organization; the second compares it with the
 * account of the same number under the parent company. For each check, setErrorIdList consumes a
 * copy of the query result to collect failing ids, and the original result is then walked again to
 * record a fix row for each of those ids. All messages and rows are gathered into the returned log
 * by buildCheckItemLog at the end.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 检查会计科目的核算维度是否包含上级科目（同一组织）或上级组织同一科目的核算维度；
 * 不包含则标记该科目。
 **/
public class AcctAsstactitemCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // Every query in this method goes through this service, which is bound to the data link
        // named in the parameter.
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Object> errIdList;
        String errMsg;
        // 核算维度分组查询
        String auxProjectIdSql = "select a.Fid as auxId,c.Fid as projectId from T_BD_AsstAccount as a " +
                "left join T_BD_AsstActGroupDetail as b on a.fid=b.FAsstAccountID " +
                "left join T_BD_AsstActType as c on b.FASSTACTTYPEID =c.FID";
        // Built before both checks because each of them looks up the item types of the child and
        // the comparison account in this map.
        Map<String,Set<Object>> auxProjectIdMap;
        try(DataSet resultList = executePageQuery(service, auxProjectIdSql,null)) {
            auxProjectIdMap=buildAuxProjectIdMap(resultList);
        }
        // 同一组织下，下级科目的"核算维度"必须包含上级科目的"核算维度"。若不是，则记录该下级科目。
        String sameOrgAcctSql = "select a.Fid,a.fnumber,a.fname_l2,a.FCAA as fcaa,p.FCAA as p_fcaa," +
                "org.fname_l2 as orgname,org.fnumber as orgnum from T_BD_AccountView as a " +
                "left join T_BD_AsstAccount as b on a.FCAA =b.Fid " +
                "left join T_BD_AccountView as p on a.FPARENTID =p.Fid " +
                "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID " +
                "where (a.FCAA !=p.FCAA or (a.FCAA is null and p.FCAA is not null))";
        // A single list is reused by both checks; it is cleared before the second check so that
        // ids from the first check do not flag its rows.
        errIdList= new ArrayList<>(8);
        errMsg="";
        // The SQL keeps only accounts whose auxiliary account type differs from the parent's or is
        // missing under a parent that has one, since equal types contain each other; top-level
        // accounts have no parent, so neither is true for them.
        try(DataSet resultList1 = executePageQuery(service, sameOrgAcctSql,null)) {
            if (resultList1 != null) {
                    // The copy is needed because iterating a DataSet consumes it; setErrorIdList
                    // reads and closes the copy, which leaves resultList1 unread for the reporting
                    // pass below.
                    DataSet copyResult1 = resultList1.copy();
                    setErrorIdList(auxProjectIdMap, copyResult1, errIdList);
                // When no account fails, no message is registered and no rows are recorded for
                // this check.
                if (!errIdList.isEmpty()) {
                    errMsg = ResManager.loadKDString("EAS中同一组织下级科目的“核算维度”必须包含上级科目的“核算维度”。",
                            "AcctAsstactitemCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
                    buildErrMsg(errMsg);
                    while (resultList1.hasNext()) {
                        Row result = resultList1.next();
                        Object easId = result.get("fid");
                        //核对标志
                        if (errIdList.contains(easId)) {
                            Object easName = result.get("fname_l2");
                            Object easNum = result.get("fnumber");
                            Object orgNum = result.get("orgnum");
                            Object orgName = result.get("orgname");
                            buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                        }
                    }
                }
            }
        }
        //不同组织间同一科目上下级的“核算维度”必须包含上级组织的“核算维度”。
        errIdList.clear();
        // Pairs each account with the account of the same number whose company is the parent of
        // the account's company. Only pairs in the same account table whose types differ are kept;
        // p.FNUMBER IS NOT NULL drops accounts that have no such counterpart.
        String sameAcctSql = "select a.Fid,a.fnumber,a.fname_l2,a.FCAA as fcaa,p.FCAA as p_fcaa," +
                "org.fname_l2 as orgname,org.fnumber as orgnum from T_BD_AccountView as a " +
                "LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid " +
                "LEFT JOIN T_BD_ACCOUNTVIEW AS p ON p.FCOMPANYID = org.FPARENTID AND p.FNUMBER = a.FNUMBER  " +
                "WHERE  a.FACCOUNTTABLEID  = p.FACCOUNTTABLEID AND (a.FCAA  <> p.FCAA OR (a.FCAA IS NULL AND p.FCAA IS NOT NULL)) AND p.FNUMBER IS NOT NULL";
        try(DataSet resultList2 = executePageQuery(service, sameAcctSql,null)) {
             if (resultList2 != null) {
                DataSet copyResult = resultList2.copy();
                setErrorIdList(auxProjectIdMap, copyResult, errIdList);
                if (!errIdList.isEmpty()) {
                    //若同一科目编码下，下级组织科目的核算维度未包含上级组织科目的核算维度，则记录该科目
                    errMsg = ResManager.loadKDString("EAS中不同组织同一科目下级组织的“核算维度”必须包含上级组织的“核算维度”。",
                            "AcctAsstactitemCheckPlugin_1", "imsc-dmw-platform", new Object[0]);
                    buildErrMsg(errMsg);
                    while (resultList2.hasNext()) {
                        Row result = resultList2.next();
                        Object easId = result.get("fid");
                        if (errIdList.contains(easId)) {
                            Object easName = result.get("fname_l2");
                            Object easNum = result.get("fnumber");
                            Object orgNum = result.get("orgnum");
                            Object orgName = result.get("orgname");
                            buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                        }
                    }
                }
            }
        }

        // Fills the log from the messages and fix rows registered by both checks.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
    // 按辅助账类型汇总其包含的核算项目ID。
    private Map<String,Set<Object>> buildAuxProjectIdMap(DataSet resultList){
        Map<String,Set<Object>> auxProjectIdMap= new HashMap<>(8);
        if (resultList != null) {
            while (resultList.hasNext()) {
                Row item = resultList.next();
                // The lower-case alias "auxid" is used to read the column, and the value is cast
                // to String because the map is keyed by String. Because the query uses left joins,
                // an auxiliary account with no group detail yields a row whose projectid is null,
                // and that null is then stored in its set.
                String auxId = (String) item.get("auxid");
                Set<Object> idSet;
                // This is a get-or-create step on the map. For example, the rows (A1,T1), (A1,T2)
                // and (A2,T1) produce {A1:{T1,T2}, A2:{T1}}.
                if (!auxProjectIdMap.containsKey(auxId)) {
                    idSet = new HashSet<>(8);
                } else {
                    idSet = auxProjectIdMap.get(auxId);
                }
                idSet.add(item.get("projectid"));
                auxProjectIdMap.put(auxId, idSet);
            }
        }
        return auxProjectIdMap;
    }
    // 检查是否符合关联关系，若不符合则加入稽核错误列表。
    private void setErrorIdList(Map<String,Set<Object>> auxProjectIdMap,DataSet resultList,List<Object> errIdList){
        if (resultList != null) {
            try {
                while (resultList.hasNext()) {
                    Row item = resultList.next();
                    // Example: a child with fcaa A2 {T1} under a comparison account with A1
                    // {T1,T2} fails containsAll, so the child's fid is added. A child whose fcaa
                    // has no key in the map, for instance a null fcaa, is always added.
                    Set<Object> childIdList = auxProjectIdMap.get(item.get("fcaa"));
                    Set<Object> parentIdList = auxProjectIdMap.get(item.get("p_fcaa"));
                    if (childIdList == null || !childIdList.containsAll(parentIdList)) {
                        errIdList.add(item.get("fid"));
                    }
                }
            } finally {
                // The DataSet is closed here, so callers pass in a copy they no longer need.
                resultList.close();
            }
        }
    }
}
