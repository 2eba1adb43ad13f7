/*
 * Pushes EAS financial and merged reports from their lists through the confirm form and checks the
 * push record the scheduled task leaves. push() selects the reports by key, runs the list
 * operation and confirms. It then waits for the task whose id the confirm form returns and loads
 * the record through the first report's entry. entry() and reload() then read the per-report
 * results. Report and org fixtures come from EasReportListTest.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The report push from the report lists: the confirm form creates the push record and starts the
 * push task, which hands each report to the consolidation app and records the outcome per entry,
 * the record's progress and status, and marks the pushed reports.
 */
class ReportConfirmPluginTest {

    @Test
    void pushesFinReportsAndFailsTheOneWithoutOrg() {
        DynamicObject org = EasReportListTest.org();
        DynamicObject withOrg = EasReportListTest.report("dmw_fi_report_eas", Map.of("org", org));
        DynamicObject noOrg = EasReportListTest.report("dmw_fi_report_eas", Map.of());

        DynamicObject record = push("dmw_fi_report_eas", "pushfireport", withOrg, noOrg);

        // Financial reports give report type 1. With one of two entries failed, the status is 4
        // and the progress 1/2; the single merged report that succeeds gives 3 and 1/1.
        assertEquals("1", record.getString("reporttype"));
        assertEquals("4", record.getString("pushstatus"));
        assertEquals("1/2", record.getString("pushgrogress"));
        DynamicObject pushed = entry(record, withOrg);
        assertEquals("3", pushed.getString("pushsubstatus"));
        // bcmreportid holds the consolidation report id as text, hence Long.valueOf before
        // loading.
        DynamicObject bcmReport = BusinessDataServiceHelper.loadSingle(Long.valueOf(pushed.getString("bcmreportid")),
                "bcm_report");
        assertEquals(withOrg.getPkValue(), bcmReport.getLong("sourceid"));
        assertEquals(org.getPkValue(), bcmReport.getDynamicObject("org").getPkValue());
        DynamicObject failed = entry(record, noOrg);
        assertEquals("4", failed.getString("pushsubstatus"));
        assertTrue(failed.getString("suberrorinfo").contains("没有所属组织"));
        // Only the report that was pushed successfully gets the pushed mark.
        assertTrue(reload(withOrg).getBoolean("ispushreport"));
        assertFalse(reload(noOrg).getBoolean("ispushreport"));
    }

    @Test
    void pushesMergedReportsByTheirOrgUnit() {
        // Merged reports take their org from orgunitid instead of org.
        DynamicObject report = EasReportListTest.report("dmw_fi_mergereport_eas",
                Map.of("orgunitid", EasReportListTest.org()));

        DynamicObject record = push("dmw_fi_mergereport_eas", "pushmergereport", report);

        assertEquals("2", record.getString("reporttype"));
        assertEquals("3", record.getString("pushstatus"));
        assertEquals("1/1", record.getString("pushgrogress"));
        assertTrue(reload(report).getBoolean("ispushreport"));
    }

    /** Selects the reports on their list, pushes, confirms and waits for the task; the push record. */
    private static DynamicObject push(String formId, String operation, DynamicObject... reports) {
        ListView list = EasReportListTest.list(formId);
        Object[] pks = new Object[reports.length];
        for (int i = 0; i < reports.length; i++) {
            pks[i] = reports[i].getPkValue();
        }
        list.selectRowsByPk(pks);
        list.invokeOperation(operation);
        FormView confirm = list.getShownForm("dmw_reportconfirm");
        confirm.click("btnok");
        // The confirm must close and clear the list's selection before the task result is awaited.
        assertTrue(confirm.isClosed());
        assertTrue(list.getSelectedRows().isEmpty());
        // The return data is the task id; the wait lasts up to 60 seconds, and the failure reason
        // becomes the assertion message if the task did not complete.
        TaskInfo task = ScheduleServiceHelper.awaitTask((String) confirm.getReturnData(), 60_000L);
        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // Found through the first report's entry; the reports are new, so only this push's record
        // holds it.
        Object recordId = QueryServiceHelper.queryOne("dmw_reportpushrecord", "id",
                new QFilter("entryentity.easreportid", "=", pks[0]).toArray()).get("id");
        return BusinessDataServiceHelper.loadSingle(recordId, "dmw_reportpushrecord");
    }

    private static DynamicObject entry(DynamicObject record, DynamicObject report) {
        return record.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> report.getPkValue().equals(e.getLong("easreportid"))).findFirst().orElseThrow();
    }

    private static DynamicObject reload(DynamicObject report) {
        // Loads afresh by entity name, since the ispushreport flag the task sets is not in the
        // instance the test holds.
        return BusinessDataServiceHelper.loadSingle(report.getPkValue(), report.getDataEntityType().getName());
    }
}
