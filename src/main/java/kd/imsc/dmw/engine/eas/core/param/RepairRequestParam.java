/*
 * Immutable bundle for one repair run: the ids of the repair ways to run, the source link, the
 * check's result text and detail, and the check's log. All five references are stored as given,
 * with no null checks. A repair action can pass the link and log on to each plug-in through
 * RepairPluginParam.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * The repair ways (check item repair entries) of one repair run, with the check result they fix.
 */
public class RepairRequestParam extends AbstractRequestParam {

    /**
     * Ids in the caller's order, with duplicates kept.
     */
    private final List<Long> repairIds;

    private final Long dbLinkId;

    private final String checkResult;

    private final String checkDetail;

    private final CheckItemLog checkItemLog;

    public RepairRequestParam(List<Long> repairIds, Long dbLinkId, String checkResult, String checkDetail,
            CheckItemLog checkItemLog) {
        this.repairIds = repairIds;
        this.dbLinkId = dbLinkId;
        this.checkResult = checkResult;
        this.checkDetail = checkDetail;
        this.checkItemLog = checkItemLog;
    }

    public List<Long> getRepairIds() {
        return repairIds;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public String getCheckDetail() {
        return checkDetail;
    }

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }
}
