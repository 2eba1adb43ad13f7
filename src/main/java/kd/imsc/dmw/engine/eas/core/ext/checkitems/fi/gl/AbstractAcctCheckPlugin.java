/*
 * Base class for account view checks that compare a flag between related accounts. A subclass
 * supplies two SQL queries and the display name of the flag. doExecute runs the cross-organization
 * query first and the same-organization query second. For each query, setCheckMsg records one
 * localized message and one fix entry per row. The specialVerify hook then runs with the same
 * service, and the log is built last.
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

public abstract class AbstractAcctCheckPlugin extends AbstractCheckPlugin {

    /**
     * Query for inconsistent parent and child accounts within one organization; it is reported
     * with the VERIFY_SAME_ORG message.
     */
    protected String sameOrgSql;
    /**
     * Query for child organization accounts that differ from their parent organization; it is
     * reported with the VERIFY_SAME_ACCT message.
     */
    protected String sameAcctSql;
    /**
     * Inserted into both messages at the %s placeholder.
     */
    protected String fieldName;

    /**
     * These keys select the message in setCheckMsg. Key "A" is also the key every fix entry is
     * recorded under.
     */
    protected static final String VERIFY_SAME_ORG = "A";
    protected static final String VERIFY_SAME_ACCT = "B";

    public AbstractAcctCheckPlugin(String sameOrgSql, String sameAcctSql, String fieldName) {
        super("T_BD_AccountView");
        this.sameAcctSql = sameAcctSql;
        this.sameOrgSql = sameOrgSql;
        this.fieldName = fieldName;
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sameAcctSql, null);
        setCheckMsg(VERIFY_SAME_ACCT, fieldName, resultList);

        resultList = executePageQuery(service, sameOrgSql, null);
        setCheckMsg(VERIFY_SAME_ORG, fieldName, resultList);

        // 特殊校验
        specialVerify(service);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Does nothing by default. A subclass can override it to add checks on the same service; they
     * run before the log is built.
     */
    protected void specialVerify(IscService service){

    }

    private void setCheckMsg(String msgKey, String fieldName, DataSet resultList) {
        String detailMsg = "";
        // Any other key leaves detailMsg as an empty string.
        switch (msgKey) {
            case VERIFY_SAME_ORG:
                detailMsg = ResManager.loadKDString("EAS系统中存在同组织上下级会计科目勾选的“%s”数据不一致。",
                        "AbstractAccSubjectCheckPlugin_0", "imsc-dmw-platform",
                        new Object[]{fieldName});
                break;
            case VERIFY_SAME_ACCT:
                detailMsg = ResManager.loadKDString("EAS系统中存在下级组织会计科目勾选的“%s”数据与上级组织不一致。",
                        "AbstractAccSubjectCheckPlugin_3", "imsc-dmw-platform",
                        new Object[]{fieldName});
                break;
            default:
                break;
        }

        // A result with no rows records neither a message nor fix entries.
        if (!CommonUtils.isNull(resultList)) {
            this.buildErrMsg(detailMsg);
            try {
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object easNum = result.get("fnumber");
                    // Both subclass queries must return the columns fid, fnumber, fname_l2, orgnum
                    // and orgname under exactly these names.
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    // Entries from both queries are recorded under VERIFY_SAME_ORG, whatever
                    // msgKey is.
                    this.buildFixDataList(VERIFY_SAME_ORG, easId, easNum, easName, orgNum, orgName, detailMsg);
                }
            } finally {
                resultList.close();
            }
        }
    }
}
