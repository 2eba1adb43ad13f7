/*
 * Loads the push record, picks the report form and org field from the header's report type, and
 * builds one log for each selected entry. push turns each report into the service's map and writes
 * success or the failure message into the log. After the loop, the logs are handed to
 * EasReportHelper in one batch, and the record's status is then updated by its id.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.engine.eas.core.param.ReportPushRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.eas.EasReportHelper;

/**
 * Hands each report of a push record (entries' easreportid; header reporttype "1" single reports,
 * else merged ones) to the consolidation app ("fi", "bcm", "ReportPushService", "pushReport", with
 * the report as a map: id, number, name, org id), which answers the new report's id or refuses.
 * The outcomes update the record's entries and then its status.
 */
public class ReportPushAction extends AbstractMigrateAction {

    /**
     * Carries the push record id and the ids of the entries the user chose to push.
     */
    private final ReportPushRequestParam requestParam;

    public ReportPushAction(MigrateContext executeContext, ReportPushRequestParam requestParam,
            ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
    }

    @Override
    public void doExec() {
        long recordId = requestParam.getPushRecordId();
        // The header's reporttype decides, for every entry, both the report form to load and the
        // field that holds its org.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "dmw_reportpushrecord");
        String reportType = record.getString("reporttype");
        boolean single = "1".equals(reportType);
        String reportFormId = single ? "dmw_fi_report_eas" : "dmw_fi_mergereport_eas";
        // Sized to the number of selected entries, which is also the most logs this run can make.
        List<ReportPushLog> pushLogs = new ArrayList<>(requestParam.getPushRecordEntryIdList().size());
        int done = 0;
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            // Entries whose id is not in the request are skipped and get no log, so their rows are
            // left as they are.
            if (!requestParam.getPushRecordEntryIdList().contains((Long) entry.getPkValue())) {
                continue;
            }
            ReportPushLog pushLog = new ReportPushLog();
            pushLog.setPushRecordId(recordId);
            pushLog.setPushRecordEntryId((Long) entry.getPkValue());
            pushLog.setEasReportType(reportType);
            pushLog.setEasReportId(entry.getLong("easreportid"));
            // A single report takes its org from "org", a merged one from "orgunitid". For
            // example, reporttype "1" loads dmw_fi_report_eas and reads "org".
            push(pushLog, BusinessDataServiceHelper.loadSingle(pushLog.getEasReportId(), reportFormId),
                    single ? "org" : "orgunitid");
            pushLogs.add(pushLog);
            // Progress counts handled entries, pushed or not.
            getProgress().updateComplete(++done);
        }
        // The entry results are written before the status update runs, in this order.
        EasReportHelper.updatePushRecordEntry(pushLogs);
        EasReportHelper.updatePushRecordBillStatusByEntry(recordId);
        getProgress().complete();
    }

    private void push(ReportPushLog pushLog, DynamicObject report, String orgField) {
        // A report that no longer exists gets only a message; success stays at its default of
        // false.
        if (report == null) {
            pushLog.setPushResultMsg(ResManager.loadKDString("报表不存在。", "ReportPushAction_0",
                    "imsc-dmw-platform"));
            return;
        }
        // The capacity of 8 leaves room for the four keys without a resize.
        Map<String, Object> reportMap = new HashMap<>(8);
        reportMap.put("id", report.getPkValue());
        reportMap.put("number", report.getString("number"));
        reportMap.put("name", report.getString("name"));
        DynamicObject org = report.getDynamicObject(orgField);
        // A report without an org is still pushed, with a null org id.
        reportMap.put("org", org == null ? null : org.getPkValue());
        try {
            Object bcmReportId = DispatchServiceHelper.invokeBizService("fi", "bcm", "ReportPushService",
                    "pushReport", new Object[]{reportMap});
            pushLog.setSuccess(true);
            // String.valueOf turns a null answer into the text "null", so a success can hold that
            // string.
            pushLog.setBcmReportIds(String.valueOf(bcmReportId));
            pushLog.setPushResultMsg(ResManager.loadKDString("推送成功。", "ReportPushAction_1",
                    "imsc-dmw-platform"));
        } catch (Exception e) {
            log.error("报表推送失败", e);
            pushLog.setPushResultMsg(e.getMessage());
            // Only logs with a positive report id mark their report as pushed.
            pushLog.setEasReportId(0L);
        }
    }
}
