/*
 * Defines the "往来通知" check by passing a same-organization query, a same-account query and a label
 * to AbstractAcctCheckPlugin. It also adds specialVerify, which flags accounts that have the
 * notice flag set but no auxiliary account type of their own.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * 检查会计科目的“往来通知”是否与上级科目、上级组织同一科目一致，
 * 以及勾选“往来通知”的科目是否设置了本级辅助账类型；存在问题则标记该科目。
 **/
public class AcctNoticeCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * The INNER JOIN on the parent drops top-level accounts entirely. A row is returned only when
     * the parent has FACNotice '1' and the child's value differs.
     */
    private static final String SAME_ORG_SQL="SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            " WHERE a.FACNotice  <> p.FACNotice and p.FACNotice='1'";
    /**
     * Same pairing as the other same-account checks: accounts with the same number in the same
     * account table, where the parent company's account has FACNOTICE '1' and the values differ.
     */
    private static final String SAME_ACCT_SQL="SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum " +
            " FROM T_BD_ACCOUNTVIEW AS a " +
            "LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID " +
            "AND p_acc.FNUMBER = a.FNUMBER " +
            " WHERE a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID " +
            "AND a.FACNotice  <> p_acc.FACNotice " +
            "AND p_acc.FACNOTICE ='1' " +
            " AND p_acc.FNUMBER IS NOT NULL";

    public AcctNoticeCheckPlugin(){
        super(SAME_ORG_SQL,SAME_ACCT_SQL,ResManager.loadKDString("往来通知", "AcctNoticeCheckPlugin_0", "imsc-dmw-platform",new Object[0]));
    }

    @Override
    protected void specialVerify(IscService service) {

        // An empty string, a single space and NULL in FCAA are all treated as having no auxiliary
        // account type.
        String sql="SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_AccountView as a " +
                "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
                "WHERE a.FACNotice='1' and ( a.FCAA = '' or a.FCAA = ' ' or a.FCAA is null)";
        try(DataSet resultList = executePageQuery(service, sql,null)) {
            String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目勾选“往来通知”未勾选“本级辅助账类型”。",
                    "AcctNoticeCheckPlugin_1", "imsc-dmw-platform", new Object[0]);
            if (!CommonUtils.isNull(resultList)) {
                buildErrMsg(detailErrMsg);
                while (resultList.hasNext()) {
                        Row result = resultList.next();
                        Object easId = result.get("fid");
                        Object easName = result.get("fname_l2");
                        Object easNum = result.get("fnumber");
                        Object orgNum = result.get("orgnum");
                        Object orgName = result.get("orgname");
                        // Every returned row is recorded under the detail message that was
                        // registered just before the loop.
                        buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailErrMsg);
                    }
            }
        }
    }
}
