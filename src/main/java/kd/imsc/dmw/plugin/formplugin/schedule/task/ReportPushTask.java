/*
 * Runs a report push as a background job. If the run fails, it settles the record's statuses
 * before letting the failure through.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.helper.eas.EasReportHelper;

/**
 * The report push task started by the push confirm form: pushes the entries (pushRecordEntryIdList)
 * of the push record (pushRecordId) through the report push processor. When the run breaks off,
 * the entries still pushing become failed and the record's status follows them.
 */
public class ReportPushTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            MigrateActionFactory.getReportPushProcessor(params, taskId).doProcess();
        } catch (RuntimeException e) {
            // The record id is read through its string form, so it parses whether it arrives as a
            // number or as text.
            long pushRecordId = Long.parseLong(String.valueOf(params.get("pushRecordId")));
            // Entries are settled first, then the record, because the record's status is derived
            // from its entries.
            EasReportHelper.repairEntryStatusByIn(pushRecordId);
            EasReportHelper.updatePushRecordBillStatusByEntry(pushRecordId);
            // The exception is rethrown, so the scheduler still sees the job as failed.
            throw e;
        }
    }
}
