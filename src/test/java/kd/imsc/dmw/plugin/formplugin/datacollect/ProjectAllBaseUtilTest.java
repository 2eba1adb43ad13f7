/*
 * Checks the project detail rules in ProjectAllBaseUtil against records built by DataCollectRun.
 * It covers the report and import counts, which details take part in the import, the data status
 * an import sets when it starts or fails, and the name given to a downloaded template. Each test
 * saves its own records and reads the result back from storage or from the page's downloads.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The project detail's rules: the report and import counts shown per detail (rows needing no
 * report or import left out), which details take part in the import, the data status set when an
 * import starts, and the name of a downloaded template.
 */
class ProjectAllBaseUtilTest {

    @Test
    void countsReportAndImportResults() {
        DynamicObject org = DataCollectRun.org("组织");
        DynamicObject project = DataCollectRun.project("B");
        // Four collect rows with statuses 2, 2, 1, 3 count as 2 done of 3, so one row is left out.
        // Four import rows with statuses 5, 4, 1, 6 count as 1 success of 2, so two rows are left
        // out.
        DynamicObject detail = DataCollectRun.detail(project, null,
                new Object[]{org, "2", org, "2", org, "1", org, "3"}, "5", "4", "1", "6");
        // A detail with no rows at all, to show the case of a detail that does not take part in
        // the import.
        DynamicObject idle = DataCollectRun.detail(project, null, new Object[0]);

        Map<String, String> msg = ProjectAllBaseUtil.getEntryResultMsg(project.getLong("id")).get(detail.getLong("id"));
        assertEquals("提报完成（2/3）", msg.get("collectresult"));
        assertEquals("导入成功（1/2）", msg.get("importresult"));
        assertEquals("提报完成（2/3）", ProjectAllBaseUtil.getCollectResultMsg(detail.getLong("id")));
        // Only the detail that has rows takes part in the import; the empty one maps to false.
        assertEquals(Map.of(detail.getLong("id"), true, idle.getLong("id"), false),
                ProjectAllBaseUtil.getJoinImportResult(project, List.of(detail.getLong("id"), idle.getLong("id"))));
        long collectId = detail.getDynamicObjectCollection("collectresultentry").get(0).getLong("id");
        // The id of one collect row is enough for queryProjectDetailColl to return four records.
        assertEquals(4, ProjectAllBaseUtil.queryProjectDetailColl(List.of(collectId)).size());
    }

    @Test
    void recordsSchemeImportFailures() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("id", "dmw_bill" + System.nanoTime());
        bill.set("number", bill.getPkValue());
        bill.set("name", "收款单");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("dmw_multiimptask");
        // Two task entries on the same bill, and only the first has a fail reason; the message
        // built below quotes only that reason.
        DynamicObject failed = task.getDynamicObjectCollection("entryentity").addNew();
        failed.set("billentity", bill);
        failed.set("failreason", "编码重复");
        task.getDynamicObjectCollection("entryentity").addNew().set("billentity", bill);
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject detail = DataCollectRun.detail(DataCollectRun.project("B"), null, new Object[0], "3");
        long entryId = detail.getDynamicObjectCollection("importresultentry").get(0).getLong("id");

        // Arguments are the import row id, the log id 9, the task id and "F". The row ends with
        // data status "4", a message naming the bill and the reason, and log id 9.
        ProjectAllBaseUtil.updateDataCollectStatusByScheme(entryId, 9L, task.getLong("id"), "F");

        DynamicObject entry = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "dmw_projectdetail")
                .getDynamicObjectCollection("importresultentry").get(0);
        assertEquals("4", entry.getString("datastatus"));
        assertEquals("收款单导入失败，失败原因：编码重复。", entry.getString("errormsg"));
        assertEquals(9L, entry.getLong("logid"));
    }

    @Test
    void marksImportStartAndNamesTemplate() {
        DynamicObject detail = DataCollectRun.detail(DataCollectRun.project("B"), null,
                new Object[]{DataCollectRun.org("组织"), "1"}, "2");
        DynamicObject entry = detail.getDynamicObjectCollection("importresultentry").get(0);
        // mentryid ties the import row to its collect row; it is saved before the call, which
        // receives both ids.
        entry.set("mentryid", detail.getDynamicObjectCollection("collectresultentry").get(0).getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{detail});

        ProjectAllBaseUtil.setDataStatusToImporting(entry.getLong("id"), entry.getLong("mentryid"));

        DynamicObject importing = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "dmw_projectdetail")
                .getDynamicObjectCollection("importresultentry").get(0);
        // Starting the import sets data status "3" and records the current user as the importor.
        assertEquals("3", importing.getString("datastatus"));
        assertEquals(RequestContext.get().getCurrUserId(), importing.getLong("importor_id"));
        // The name is the index, a dash, the fixed template word, and then the given entity name.
        // An empty entity name falls back to the name of the dmw_project form.
        assertEquals("3-数据模板数据收集项目", ProjectAllBaseUtil.getFileName("dmw_project", "", 3));
        assertEquals("3-数据模板收款单", ProjectAllBaseUtil.getFileName("dmw_project", "收款单", 3));
    }

    @Test
    void namesDownloadedTemplateAfterTemplateOrEntity() throws IOException {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
        template.set("number", "T" + System.nanoTime());
        template.set("name", "收款单模板");
        SaveServiceHelper.save(new DynamicObject[]{template});
        FormView view = FormView.open(new FormShowParameter());

        // A real template id names the file after the template; -1 falls back to the form's name.
        // Both get the .xlsx suffix.
        ProjectAllBaseUtil.downloadImportTemplate(view, "dmw_project", template.getLong("id"), 2);
        ProjectAllBaseUtil.downloadImportTemplate(view, "dmw_project", -1L, 3);

        // The file name is cut out of each download URL between "&filename=" and "&extenddata" and
        // then URL-decoded.
        assertEquals(List.of("2-数据模板收款单模板.xlsx", "3-数据模板数据收集项目.xlsx"), view.getDownloads().stream()
                .map(url -> URLDecoder.decode(((String) url).replaceAll(".*&filename=|&extenddata.*", ""),
                        StandardCharsets.UTF_8)).toList());
    }
}
