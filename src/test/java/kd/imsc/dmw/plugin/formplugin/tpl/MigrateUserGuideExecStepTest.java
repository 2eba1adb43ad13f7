/*
 * Opens a saved project in the guide and drives the execute step's buttons against runs whose
 * outcome is set per trigger on ISCDataCopyService. The static helpers are shared with the other
 * guide tests. click starts a run, and follow waits on the scheduled task named by exectaskid and
 * then ticks the progress bars. Only after that do statuses and the saved project show the result.
 * awaitStart lets a test act while a run is still going.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.flow;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.project;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.reload;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.trigger;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The migration guide's execute step: its buttons start, retry, interrupt and send to the
 * background the migration run, and its progress bar and entries follow the task.
 */
class MigrateUserGuideExecStepTest {

    /** The guide opened on the project, as the project list opens it. */
    static FormView guide(DynamicObject project) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_migrateuserguide_eas");
        parameter.setAppId("dmw");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("openPageForm", "dmw_migrateuserguide_eas");
        // Only the id is passed, so the project must already be saved.
        parameter.setCustomParam("projectid", project.getPkValue());
        return FormView.open(parameter);
    }

    /** Clicks a button, confirming the link in use when the guide asks. */
    static void click(FormView guide, String key) {
        // Confirms are counted before the click so that only one raised by this click is
        // inspected. It is answered only when its callback id equals the button key, which leaves
        // any other confirm open for the test.
        int asked = guide.getConfirms().size();
        guide.click(key);
        if (guide.getConfirms().size() > asked && key.equals(guide.getConfirms().get(asked).getCallBackId())) {
            guide.answerConfirm(MessageBoxResult.Yes);
        }
    }

    /** Waits for the migration task and lets the step's progress bars follow it (two polls). */
    static TaskInfo follow(FormView guide) {
        // Blocks for up to 60 seconds on the task whose id the start stored in exectaskid. The
        // bars are ticked only afterwards, so they read the finished state.
        TaskInfo task = ScheduleServiceHelper.awaitTask((String) guide.getModel().getValue("exectaskid"), 60_000L);
        // The run bar is ticked twice and the shown bar once; startMigrateRunsTheProject expects
        // the run bar stopped and the shown bar at 100 after these.
        guide.tickProgress("exec_progressbarap");
        guide.tickProgress("exec_progressbarap");
        guide.tickProgress("exec_progressbar_show");
        return task;
    }

    static List<String> statuses(FormView guide) {
        return guide.getModel().getEntryEntity("migtreeentryentity").stream()
                .map(r -> r.getString("migratestatus")).collect(Collectors.toList());
    }

    /** Waits until the scheme has been started. */
    static void awaitStart(DynamicObject trigger) throws InterruptedException {
        // Polls every 50 ms for at most 400 rounds, about 20 seconds, and returns quietly on
        // timeout, so a later assertion is what fails.
        for (int i = 0; i < 400 && ISCDataCopyService.getStarts().stream()
                .noneMatch(s -> s.getNumber().equals(trigger.getString("number"))); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void startMigrateRunsTheProject() {
        DynamicObject project = project("D", trigger(), 1, flow(), 2);
        FormView guide = guide(project);

        click(guide, "startmigrate");
        // Straight after the click the run is still going, with the trigger row at B and the flow
        // row at F.
        assertEquals(List.of("B", "F"), statuses(guide));
        assertTrue(guide.getControl("exec_progressbarap", ProgressBar.class).isStarted());
        assertEquals("COMPLETED", follow(guide).getStatus());

        assertEquals(List.of("C", "C"), statuses(guide));
        assertEquals("G", reload(project).getString("projectstatus"));
        assertEquals(100, guide.getControl("exec_progressbar_show", ProgressBar.class).getPercent());
        assertFalse(guide.getControl("exec_progressbarap", ProgressBar.class).isStarted());
    }

    @Test
    void retryMigrateRunsWhatFailed() {
        DynamicObject trigger = trigger();
        // The trigger is set to fail with a timeout message, so row 0 ends at D, the flow after it
        // stays at A and the project goes to F.
        ISCDataCopyService.setOutcome(trigger.getString("number"), "F", "连接超时");
        DynamicObject project = project("D", trigger, 1, flow(), 2);
        FormView guide = guide(project);
        click(guide, "startmigrate");
        follow(guide);
        assertEquals(List.of("D", "A"), statuses(guide));
        assertTrue(((String) guide.getModel().getValue("migratelog", 0)).startsWith("连接超时"));
        assertEquals("F", reload(project).getString("projectstatus"));

        // Switching the outcome to success before the retry lets the same trigger pass; both rows
        // and the project then end as in a clean run.
        ISCDataCopyService.setOutcome(trigger.getString("number"), "S", "");
        click(guide, "retrymigrate");
        follow(guide);
        assertEquals(List.of("C", "C"), statuses(guide));
        assertEquals("G", reload(project).getString("projectstatus"));
    }

    @Test
    void interruptMigrateStopsTheRun() throws InterruptedException {
        DynamicObject trigger = trigger();
        // Outcome R keeps the trigger running, so the run is still alive when the interrupt is
        // sent.
        ISCDataCopyService.setOutcome(trigger.getString("number"), "R", "");
        DynamicObject project = project("D", trigger, 1, flow(), 2);
        FormView guide = guide(project);
        click(guide, "startmigrate");
        // Waiting for the start keeps the interrupt from arriving before the trigger has begun.
        awaitStart(trigger);

        guide.click("interruptmigrate");
        assertEquals("interrupt_migrate_confirm", guide.getConfirms().get(guide.getConfirms().size() - 1).getCallBackId());
        guide.answerConfirm(MessageBoxResult.Yes);
        assertEquals("已发送中止请求。", guide.getSuccessNotifications().get(guide.getSuccessNotifications().size() - 1));

        // The task is awaited directly rather than through follow. The saved project then shows
        // the stop: trigger at D, flow at A, project at F.
        TaskInfo task = ScheduleServiceHelper.awaitTask((String) guide.getModel().getValue("exectaskid"), 60_000L);
        assertEquals(TaskInfo.ABORTED, task.getStatus());
        DynamicObject saved = reload(project);
        assertEquals("D", saved.getDynamicObjectCollection("treeentryentity").get(0).getString("migratestatus"));
        assertEquals("A", saved.getDynamicObjectCollection("treeentryentity").get(1).getString("migratestatus"));
        assertEquals("F", saved.getString("projectstatus"));
    }

    @Test
    void migrateBackgroundHandsTheRunToTheTaskBar() throws InterruptedException {
        DynamicObject trigger = trigger();
        ISCDataCopyService.setOutcome(trigger.getString("number"), "R", "");
        FormView guide = guide(project("D", trigger, 1));
        click(guide, "startmigrate");
        String taskId = (String) guide.getModel().getValue("exectaskid");
        awaitStart(trigger);

        guide.click("migratebackground");
        assertEquals("migrateToBackgroundConfirm", guide.getConfirms().get(guide.getConfirms().size() - 1).getCallBackId());
        guide.answerConfirm(MessageBoxResult.Yes);
        // Confirming closes the guide while the task keeps existing for the task bar.
        assertTrue(guide.isClosed());
        assertTrue(TaskClientProxy.isExistTask(taskId));

        // The still-running task is stopped and awaited so that it does not outlive the test.
        ScheduleServiceHelper.stopTask(taskId);
        ScheduleServiceHelper.awaitTask(taskId, 60_000L);
    }
}
