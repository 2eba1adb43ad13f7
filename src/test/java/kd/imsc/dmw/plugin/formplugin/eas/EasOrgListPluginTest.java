/*
 * Follows the source org fetch from the dmw_eas_org list. The obtaineasorg toolbar item opens
 * dmw_obtain_page; a link is chosen and tested, and OK starts a scheduled job whose id the page
 * keeps in its cache under jobId. The test waits for that job, ticks the progress bar so the page
 * shows the finished state, and checks that the list shows the fetched orgs. Closing the page is
 * refused while the job runs and allowed after it ends.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The source org list: its fetch button opens the fetch page, whose OK runs the fetch task; the
 * progress bar follows the task, the page cannot be closed while it runs, and the list shows the
 * fetched orgs at the end.
 */
class EasOrgListPluginTest {

    @Test
    void fetchesTheSourceOrgsFromTheList() {
        // The link number also serves as the org number suffix, so the endsWith filter below picks
        // only this run's orgs.
        String number = "L" + System.nanoTime();
        DynamicObject link = EasSource.link(number);
        EasSource.orgs(number, new String[]{"o1", "F1" + number, "一"}, new String[]{"o2", "F2" + number, "二"});
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("dmw_eas_org");
        ListView list = (ListView) FormView.open(parameter);

        list.itemClick("toolbarap", "obtaineasorg");
        FormView page = list.getShownForm("dmw_obtain_page");
        // The progress bar stays hidden until OK starts the job.
        assertFalse(page.isVisible("progressbarap"));
        page.getModel().setValue("dblink", link.getPkValue());
        page.click("dblinktest");
        assertEquals(List.of("测试连接成功"), page.getSuccessNotifications());

        page.click("btnok");
        assertTrue(page.isVisible("progressbarap"));
        // Closing during the run is refused, and the page stays open.
        page.close();
        assertFalse(page.isClosed());
        // Waits up to 60 seconds for the job; if it did not complete, its failure reason becomes
        // the assertion message.
        TaskInfo task = ScheduleServiceHelper.awaitTask(page.getPageCache().get("jobId"), 60_000L);
        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // The page updates only on ticks; after two ticks the title must show completion and the
        // save message must have been posted.
        page.tickProgress("progressbarap");
        page.tickProgress("progressbarap");
        assertEquals("已完成获取", page.getModel().getValue("progresstitle"));
        // Index 1 is used because the connection test's message is the first success notification.
        assertEquals("保存成功。", page.getSuccessNotifications().get(1));
        assertEquals(List.of("F1" + number, "F2" + number), list.getBillList().getRows().stream()
            .map(r -> r.getString("number")).filter(n -> n.endsWith(number)).sorted().collect(Collectors.toList()));
        page.close();
        assertTrue(page.isClosed());
    }
}
