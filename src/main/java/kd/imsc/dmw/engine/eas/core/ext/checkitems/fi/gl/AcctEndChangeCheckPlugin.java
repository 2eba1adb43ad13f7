/*
 * Defines the end-of-period exchange adjustment (期末调汇) check by passing a same-organization query,
 * a same-account query and a label to AbstractAcctCheckPlugin. It also adds specialVerify, which
 * flags accounts that have both this flag and the "不合算外币" setting.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * 检查会计科目的“期末调汇”是否与上级科目、上级组织同一科目一致，
 * 以及是否与“不合算外币”同时勾选；存在问题则标记该科目。
 **/
public class AcctEndChangeCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Selects child accounts whose parent has fischangecurrency '1' but which lack it themselves.
     * A top-level account has a null b.fischangecurrency from the left join, so the WHERE clause
     * drops it.
     */
    private static final String SAME_ORG_SQL="SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a " +
            "left join T_BD_ACCOUNTVIEW b on a.FPARENTID  = b.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            "where b.fischangecurrency = '1' and a.fischangecurrency != '1' ";
    /**
     * Compares each account with the account of the same number in the same account table under
     * its company's parent company. A row is kept only when the parent-company account has the
     * flag set to '1' and the two values differ.
     */
    private static final String SAME_ACCT_SQL="select a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum " +
            "  from T_BD_ACCOUNTVIEW as a " +
            "left join T_ORG_COMPANY as o on a.FCOMPANYID  = o.fid " +
            "left join T_BD_ACCOUNTVIEW as p_acc ON p_acc.FCOMPANYID = o.FPARENTID " +
            "AND p_acc.FNUMBER = a.FNUMBER " +
            "WHERE a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID " +
            "AND a.fischangecurrency <> p_acc.fischangecurrency " +
            "AND p_acc.fischangecurrency = '1' " +
            "AND p_acc.FNUMBER IS NOT NULL";

    public AcctEndChangeCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("期末调汇", "AcctEndChangeCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
    }
    @Override
    protected void specialVerify(IscService service) {
        // An account is flagged when facctcurrency is '0' while fischangecurrency is '1'.
        String sql= "select a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum from T_BD_ACCOUNTVIEW a " +
        "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
        " where a.facctcurrency = '0' and a.fischangecurrency = '1'";
        try(DataSet resultList = executePageQuery(service, sql,null)) {
            String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目同时勾选了“期末调汇”与“不合算外币”。", "AcctEndChangeCheckPlugin_2", "imsc-dmw-platform", new Object[0]);
            if (!CommonUtils.isNull(resultList)) {
                buildErrMsg(detailErrMsg);
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object easNum = result.get("fnumber");
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    // Every returned row is recorded with the same detail message that was
                    // registered above.
                    buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailErrMsg);
                }
            }
        }
    }
}
