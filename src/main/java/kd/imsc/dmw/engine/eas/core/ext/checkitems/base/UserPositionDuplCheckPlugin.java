/*
 * Runs three checks on the position memberships in T_ORG_POSITIONMEMBER, one after another. The
 * first finds a person assigned to the same position more than once. The second finds a membership
 * that points to a position missing from T_ORG_POSITION. The third finds a person who has no
 * primary position. Each check passes a paged row query and a count query to executePageQuery.
 * When rows come back, it records one localized error message and one fix entry under key "A" per
 * row, then closes the dataset before the next check reuses the same variable. The log is built
 * once, after all three checks.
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
 * 人员存在重复“职位”
 */
public class UserPositionDuplCheckPlugin extends AbstractCheckPlugin {
    public UserPositionDuplCheckPlugin() {
        super( "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);

        // Each row query is built for paging: at most 1000 rows, person ids greater than the %s
        // value, ordered by FPERSONID. Grouping by position and person with COUNT(1) > 1 returns
        // one row for each duplicated pair. For example, a person listed twice in position X and
        // twice in position Y gives two rows.
        String sql =
                "SELECT top 1000 a.FPERSONID as fid,b.fnumber,b.fname_l2 FROM T_ORG_POSITIONMEMBER as a left join T_BD_person as b " +
                        "on b.fid = a.FPERSONID " +
                        "where a.FPERSONID>%s  " +
                        " GROUP BY a.FPOSITIONID, a.FPERSONID,b.fnumber,b.fname_l2 HAVING COUNT(1) > 1 order by a.FPERSONID";
        // This counts distinct position ids among the duplicated pairs, not persons. In the
        // example above it yields 2.
        String sumSql =
                "SELECT COUNT(DISTINCT FPOSITIONID) AS c FROM (SELECT FPOSITIONID FROM T_ORG_POSITIONMEMBER GROUP BY FPOSITIONID, FPERSONID HAVING COUNT(1) > 1) AS t";
        DataSet resultList = executePageQuery(service, sql, sumSql, null);
        try {
            if (!CommonUtils.isNull(resultList)) {
                // The message is loaded and recorded only when the query returns rows. It is
                // recorded once, and then each row adds its own fix entry.
                String errMsg = ResManager.loadKDString("EAS系统中职员存在重复“职位”。",
                        "UserPositionDuplCheckPlugin_0",
                        "imsc-dmw-platform");
                this.buildErrMsg(errMsg);
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object num = result.get("fnumber");
                    this.buildFixDataList("A", easId, num, easName, errMsg);
                }
            }
        } finally {
            if (resultList != null)
                resultList.close();
        }


        // The left join to T_ORG_POSITION with c.fid is null keeps only memberships whose position
        // id has no position row. A person with several such memberships appears once per
        // membership.
        sql = "SELECT top 1000  a.FPERSONID as fid,b.fnumber,b.fname_l2 FROM T_ORG_POSITIONMEMBER as a left join T_BD_person as b " +
                "on b.fid = a.FPERSONID " +
                "left join T_ORG_POSITION as c on c.fid = a.FPOSITIONID " +
                " where c.fid is null and a.FPERSONID>%s order by a.FPERSONID";

        sumSql =
                "SELECT count(a.fpersonid) as c FROM T_ORG_POSITIONMEMBER as a left join T_BD_person as b " +
                        "on b.fid = a.FPERSONID " +
                        "left join T_ORG_POSITION as c on c.fid = a.FPOSITIONID " +
                        " where c.fid is null";

        // The variable is reused only after the previous dataset was closed in its finally block.
        resultList = executePageQuery(service, sql, sumSql, null);
        try {
            if (!CommonUtils.isNull(resultList)) {
                String errMsg = ResManager.loadKDString("“职位”在EAS中不存在。",
                        "UserPositionDuplCheckPlugin_2"
                        , "imsc-dmw-platform");
                this.buildErrMsg(errMsg);
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object num = result.get("fnumber");
                    this.buildFixDataList("A", easId, num, easName, errMsg);
                }
            }

        } finally {
            if (resultList != null)
                resultList.close();
        }

        /*无主职位*/
        sql = "SELECT top 1000 a.FPERSONID,c.fid,c.fnumber,c.fname_l2 FROM "
                + "T_ORG_POSITIONMEMBER AS a LEFT JOIN T_BD_person as c on c.fid = a.FPERSONID " +
                "LEFT JOIN T_ORG_POSITIONMEMBER AS b ON a.FPERSONID = b.FPERSONID AND b.FISPRIMARY = '1'"
                + " WHERE b.FPERSONID IS NULL AND "
                + "a.FPERSONID > %s ORDER BY a.FPERSONID";

        // The self left join matches only primary memberships (FISPRIMARY = '1'), so b stays null
        // only for persons who have none. Every membership of such a person yields a row, so three
        // non-primary memberships count as 3.
        sumSql = "SELECT COUNT(1) as c FROM "
                + "T_ORG_POSITIONMEMBER AS a LEFT JOIN T_BD_person as c on c.fid = a.FPERSONID " +
                "LEFT JOIN T_ORG_POSITIONMEMBER AS b ON a.FPERSONID = b.FPERSONID AND b.FISPRIMARY = '1'"
                + " WHERE b.FPERSONID IS NULL";
        resultList = executePageQuery(service, sql, sumSql, null);
        try {
            if (!CommonUtils.isNull(resultList)) {
                String errMsg = ResManager.loadKDString("EAS系统中职员无主“职位”。",
                        "UserPositionDuplCheckPlugin_1"
                        , "imsc-dmw-platform");
                this.buildErrMsg(errMsg);
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    // Here fid is read from the T_BD_person column c.fid rather than from
                    // FPERSONID. A membership whose person row is missing therefore gives a null
                    // id.
                    Object easId = result.get("fid");
                    Object easName = result.get("fname_l2");
                    Object num = result.get("fnumber");
                    this.buildFixDataList("A", easId, num, easName, errMsg);
                }
            }
        } finally {
            if (resultList != null)
                resultList.close();
        }

        // The log is built once, after all three datasets have been processed.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
