/*
 * Checks UploadUtil on the data reporting page: the upload panel gets the right parameters, and
 * checkCanUpload passes or refuses according to the detail. Each refusal case builds one detail
 * that breaks one condition: a missing detail, a project in the wrong status, a past deadline, no
 * collect rows, every org finished, or the given org finished. refused() opens a fresh page for
 * each case, so the messages checked are from that call alone.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.plugin.formplugin.datacollect.upload.UploadUtil;

/**
 * The upload of collected data: the upload panel opens for the collect row, and a file may be
 * uploaded only into a running project before its deadline, once tasks are assigned, while some
 * org still reports and the org itself has not finished.
 */
class UploadUtilTest {

    /**
     * A deadline one day ahead (86,400,000 ms), so the deadline check passes in the cases that do
     * not test it.
     */
    private static final Date LATER = new Date(System.currentTimeMillis() + 86_400_000L);

    @Test
    void opensUploadPanel() {
        FormView page = DataCollectRun.page();
        // The panel receives the form id as BillFormId and the org list as filterOrgIdList, and
        // its close callback uses the action id "dataupload".
        UploadUtil.showDataUploadPanel(page, "dmw_project", 7L, 8L, List.of(8L, 9L), 10L, "x.CallBack");
        FormView panel = page.getShownForm("dmw_fileupload");
        assertEquals("dmw_project", panel.getFormShowParameter().getCustomParam("BillFormId"));
        assertEquals(List.of(8L, 9L), panel.getFormShowParameter().getCustomParam("filterOrgIdList"));
        assertEquals("dataupload", panel.getFormShowParameter().getCloseCallBack().getActionId());
    }

    @Test
    void allowsUploadOnlyWhileReporting() {
        DynamicObject done = DataCollectRun.org("已完成组织");
        DynamicObject open = DataCollectRun.org("提报中组织");
        DynamicObject running = DataCollectRun.project("B");
        long detail = DataCollectRun.detail(running, LATER, new Object[]{done, "2", open, "1"}).getLong("id");
        assertTrue(UploadUtil.checkCanUpload(DataCollectRun.page(), detail, open.getLong("id")));
        // Org id 0 passes as well while some org still reports, so the check does not need a
        // particular org.
        assertTrue(UploadUtil.checkCanUpload(DataCollectRun.page(), detail, 0L));

        // The org whose row has status "2" is refused by name.
        refused(detail, done.getLong("id"), "提报组织“已完成组织”已标记提报完成");
        refused(-1L, 0L, "找不到对应的收集数据处理的数据");
        refused(DataCollectRun.detail(DataCollectRun.project("C"), LATER, new Object[]{open, "1"}).getLong("id"), 0L,
                "项目状态为进行中才允许数据上传");
        // A deadline of epoch 0 has passed, and the refusal quotes its year.
        refused(DataCollectRun.detail(running, new Date(0L), new Object[]{open, "1"}).getLong("id"), 0L,
                "收集任务截止时间为1970");
        // With no collect rows, the first step is to assign tasks.
        refused(DataCollectRun.detail(running, null, new Object[0]).getLong("id"), 0L, "请先进行任务分配");
        // Statuses "2" and "3" both count as finished, so no org is left to report.
        refused(DataCollectRun.detail(running, null, new Object[]{done, "2", open, "3"}).getLong("id"), 0L,
                "所有数据均已提报");
    }

    /**
     * Fails unless the upload is refused and one of the page's messages contains the reason; on
     * failure it prints all the messages.
     */
    private static void refused(long detailId, long orgId, String reason) {
        FormView page = DataCollectRun.page();
        assertFalse(UploadUtil.checkCanUpload(page, detailId, orgId));
        String shown = String.join("\n", page.getAllMessages());
        assertTrue(shown.contains(reason), reason + " in " + shown);
    }
}
