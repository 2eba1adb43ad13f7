package kd.imsc.dmw.engine.eas.core.param;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * What a repair plug-in runs with: the source link and the log of the check it repairs.
 */
public class RepairPluginParam {

    private final Long dbLinkId;

    private final CheckItemLog checkItemLog;

    public RepairPluginParam(Long dbLinkId, CheckItemLog checkItemLog) {
        this.dbLinkId = dbLinkId;
        this.checkItemLog = checkItemLog;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }
}
