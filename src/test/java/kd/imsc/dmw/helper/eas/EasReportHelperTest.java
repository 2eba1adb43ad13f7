/*
 * Tests two EasReportHelper rules against saved and unsaved records. The push status of a record
 * is derived from its entries' statuses and its error text, and the record must be saved first
 * because the helper reads it back by primary key. The download file names are built from report
 * fields, in a fixed order per report kind, ending with the report id.
 */
package kd.imsc.dmw.helper.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The rules the report lists and the push rest on: a push record's status from its entries, and the
 * download names of the reports.
 */
class EasReportHelperTest {

    /**
     * Seeded from the clock and then incremented, so every entry written in this run gets its own
     * easreportid, also across runs on the same store.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    @Test
    void pushStatusFollowsEntryStatuses() {
        // Expected outcomes: all entries 1 with no error gives 1; error text turns the same
        // entries into 4; a 2 among the entries gives 2; all 3 gives 3; 3 with 4 gives 4; and 1
        // with 3 also gives 4.
        assertEquals("1", status("", "1", "1"));
        assertEquals("4", status("网络中断", "1", "1"));
        assertEquals("2", status("", "3", "2", "4"));
        assertEquals("3", status("", "3", "3"));
        assertEquals("4", status("", "3", "4"));
        assertEquals("4", status("", "1", "3"));
    }

    @Test
    void downloadNamesSkipBlankFieldsAndEndWithTheId() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "华东公司");
        DynamicObject fi = report("dmw_fi_report_eas", 11L);
        // With org, time and number still blank, only the report name and the id remain, joined by
        // one hyphen and no empty parts.
        assertEquals("利润表-11", EasReportHelper.getFiRptDownFileName(fi));
        fi.set("org", org);
        fi.set("reporttime", "2024-12");
        fi.set("number", "LR01");
        // The full order is org name, report time, report name, number and then id.
        assertEquals("华东公司-2024-12-利润表-LR01-11", EasReportHelper.getFiRptDownFileName(fi));

        DynamicObject bg = report("dmw_bgreport_eas", 12L);
        bg.set("bgschemename", "年度预算");
        bg.set("orgunitid", org);
        assertEquals("年度预算-华东公司-利润表-12", EasReportHelper.getBgRptDownFileName(bg));

        DynamicObject merge = report("dmw_fi_mergereport_eas", 13L);
        merge.set("orgmergename", "集团合并");
        assertEquals("集团合并-利润表-13", EasReportHelper.getFiMergeRptDownFileName(merge));
        merge.set("rptype", "2");
        merge.set("reportdate", java.sql.Date.valueOf("2024-12-31"));
        // Report type 2 adds a summary label after the merge name, and the date is written as
        // year-month-day.
        assertEquals("集团合并-汇总报表-2024-12-31-利润表-13", EasReportHelper.getFiMergeRptDownFileName(merge));

        DynamicObject mergeBg = report("dmw_mergebgreport_eas", 14L);
        mergeBg.set("orgtreename", "管理树");
        mergeBg.set("bgschemenumber", "BS1");
        assertEquals("管理树-BS1-利润表-14", EasReportHelper.getMergeBgRptDownFileName(mergeBg));
    }

    /** The status computed for a new push record with this error text and entry statuses. */
    private static String status(String errorInfo, String... entryStatuses) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        // The starting pushstatus of 2 is not what the helper returns; the second case shows an
        // all-1 record turning into 4.
        record.set("pushstatus", "2");
        record.set("errorinfo", errorInfo);
        for (String entryStatus : entryStatuses) {
            DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
            entry.set("easreportid", SEQ.incrementAndGet());
            entry.set("pushsubstatus", entryStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Takes the primary key given by the save; the helper derives the status from the stored
        // entries.
        return EasReportHelper.getPushStatusByEntryStatus((Long) record.getPkValue());
    }

    private static DynamicObject report(String formId, long id) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(formId);
        report.set("id", id);
        report.set("name", "利润表");
        return report;
    }
}
