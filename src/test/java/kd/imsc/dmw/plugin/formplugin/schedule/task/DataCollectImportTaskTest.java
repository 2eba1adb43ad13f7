/*
 * Builds an xlsx file of dmw_project rows in memory, stores it in the temp file cache, and runs
 * DataCollectImportTask on it through the scheduler against one saved import result entry. run
 * passes the file url, a new log id, the entry id and the key field, waits for the task, then
 * reads that entry back by its id. The same entry is used for both runs, so the second run's
 * outcome must replace the first's.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.multiimport.helper.StdImportLoggerHelper;

/**
 * The data collection import: the uploaded file is imported into the collected form through the
 * platform's import, and the project detail's import result row gets the outcome (5 when every
 * row went in, 4 with the failed rows' reasons and error file otherwise).
 */
class DataCollectImportTaskTest {

    @Test
    void importsFileAndRecordsOutcome() throws IOException {
        // The nanoTime suffix keeps project numbers distinct across runs, since the imported
        // projects stay saved.
        String number = "DC" + System.nanoTime();
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("dmw_projectdetail");
        // The entry starts at status 3, and the task must overwrite it.
        detail.getDynamicObjectCollection("importresultentry").addNew().set("datastatus", "3");
        SaveServiceHelper.save(new DynamicObject[]{detail});
        // The entry id is read after the save, once the platform has assigned it.
        long entryId = detail.getDynamicObjectCollection("importresultentry").get(0).getLong("id");

        // The second row has projectstatus X and is expected to fail, while the first, with B, is
        // expected to go in.
        DynamicObject entry = run(entryId, new String[][]{{number + "1", "一", "B"}, {number + "2", "二", "X"}});
        assertEquals("4", entry.getString("datastatus"));
        // The header is sheet row 1, so the failed second data row is reported as row 3.
        assertTrue(entry.getString("errormsg").contains("第3行"), entry.getString("errormsg"));
        assertTrue(entry.getString("errorfile").contains("download.do"));
        assertEquals("一", QueryServiceHelper.queryOne("dmw_project", "name",
                new QFilter("number", "=", number + "1").toArray()).getString("name"));
        // The failed row must leave no project behind.
        assertEquals(null, QueryServiceHelper.queryOne("dmw_project", "id",
                new QFilter("number", "=", number + "2").toArray()));

        // A single valid row brings the same entry to status 5.
        assertEquals("5", run(entryId, new String[][]{{number + "3", "三", "进行中"}}).getString("datastatus"));
    }

    /** Uploads the rows as the standard template of dmw_project and runs the task on them. */
    private static DynamicObject run(long entryId, String[][] rows) throws IOException {
        // Each run gets a new import log, and the entry must end up pointing at it.
        Object logId = StdImportLoggerHelper.createImportLog("数据收集项目", "dmw_project");
        Map<String, Object> params = new HashMap<>();
        params.put("BillFormId", "dmw_project");
        params.put("logId", logId);
        params.put("entryid", entryId);
        params.put("listName", "数据收集项目");
        // Imported rows are matched on number as the key field.
        params.put("KeyFields", "number");
        params.put("Url", upload(rows));
        JobInfo job = new JobInfo();
        job.setName("data collect import");
        job.setTaskClassname(DataCollectImportTask.class.getName());
        job.setParams(params);

        TaskInfo task = ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(job), 60_000);

        // The task must complete even when rows fail; failures are reported in the entry, not as a
        // task failure.
        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // Selects the entry's fields by the entry id, with aliases so getString can read them by
        // short names.
        DynamicObject entry = QueryServiceHelper.queryOne("dmw_projectdetail",
                "importresultentry.datastatus datastatus,importresultentry.errormsg errormsg,"
                        + "importresultentry.errorfile errorfile,importresultentry.logid logid",
                new QFilter("importresultentry.id", "=", entryId).toArray());
        assertNotNull(entry);
        assertEquals(String.valueOf(logId), entry.getString("logid"));
        return entry;
    }

    private static String upload(String[][] rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("dmw_project");
            String[] header = {"number", "name", "projectstatus"};
            // Row 0 is the header and rows 1 to n are the data, hence the test r <= rows.length
            // and the index rows[r - 1].
            for (int r = 0; r <= rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < header.length; c++) {
                    row.createCell(c).setCellValue(r == 0 ? header[c] : rows[r - 1][c]);
                }
            }
            workbook.write(out);
            // The url of the cached file is what the task receives as Url.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("p.xlsx", out.toByteArray(), 60);
        }
    }
}
