/*
 * Drives the migration task against a project with two entries, built by MigrateRun's static
 * helpers: a data copy trigger and a service flow in separate groups. Each test reads the entries
 * and the project back after the run. It then checks the status codes, the logs and the execution
 * ids the integration service recorded. A scheme's outcome is set on ISCDataCopyService before the
 * project is built, so the task meets that outcome when it starts the trigger.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.entries;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.flow;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.project;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.reload;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.isc.IscFlowService;
import kd.bos.isc.IscStart;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun;

/**
 * The migration run: MigrateItemTask starts each entry's data copy trigger or service flow
 * through the integration service, group by group, and writes the entries' status, log and
 * execution id, and the project's status.
 */
class MigrateItemTaskTest {

    /**
     * Finds the recorded start for a scheme by its number, or returns null if the scheme was never
     * started. The tests use null to show that a group was skipped.
     */
    private static IscStart startOf(List<IscStart> starts, DynamicObject scheme) {
        return starts.stream().filter(s -> s.getNumber().equals(scheme.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void twoGroupsMigrateToAllDone() {
        DynamicObject trigger = MigrateRun.trigger();
        DynamicObject flow = flow();
        // Pairs each scheme with a group number, the trigger with 1 and the flow with 2, so the
        // trigger's group runs first.
        DynamicObject project = project("D", trigger, 1, flow, 2);

        TaskInfo task = run(project);

        assertEquals(TaskInfo.COMPLETED, task.getStatus());
        assertEquals(100, task.getProgress());
        DynamicObjectCollection entries = entries(project);
        // After a clean run both entries end as C, listed in entry order.
        assertEquals(List.of("C", "C"), entries.stream().map(e -> e.getString("migratestatus")).collect(Collectors.toList()));
        // Each entry must store the id of the start recorded for its own scheme, so ids from the
        // copy service and from the flow service must not cross.
        assertEquals(startOf(ISCDataCopyService.getStarts(), trigger).getId(), entries.get(0).getLong("iscexcutionid"));
        assertEquals(startOf(IscFlowService.getStarts(), flow).getId(), entries.get(1).getLong("iscexcutionid"));
        // After a clean run the project ends G; the failing tests below expect F instead.
        assertEquals("G", reload(project).getString("projectstatus"));
    }

    @Test
    void aFailedSchemeLeavesItsEntryFailed() {
        DynamicObject trigger = MigrateRun.trigger();
        DynamicObject flow = flow();
        // Makes the trigger's run end with status F and this message. It must be set before the
        // project is built and run.
        ISCDataCopyService.setOutcome(trigger.getString("number"), "F", "源表不存在");
        DynamicObject project = project("D", trigger, 1, flow, 2);

        run(project);

        DynamicObjectCollection entries = entries(project);
        assertEquals("D", entries.get(0).getString("migratestatus"));
        // The test pins this exact prefix, the message twice before the first line break, so
        // changing how the log is assembled breaks the test.
        assertTrue(entries.get(0).getString("migratelog").startsWith("源表不存在源表不存在\n"));
        // the later group does not start; the entry goes back to its status before the run
        assertEquals(null, startOf(IscFlowService.getStarts(), flow));
        assertEquals("A", entries.get(1).getString("migratestatus"));
        // One failed entry is enough for the project to end F.
        assertEquals("F", reload(project).getString("projectstatus"));
    }

    @Test
    void anInterruptStopsTheRun() throws InterruptedException {
        DynamicObject trigger = MigrateRun.trigger();
        DynamicObject flow = flow();
        // R keeps the trigger reported as running, so the task is still inside group 1 when the
        // stop arrives.
        ISCDataCopyService.setOutcome(trigger.getString("number"), "R", "");
        DynamicObject project = project("D", trigger, 1, flow, 2);

        // Unlike run, start returns without waiting, so the test can stop the task while it is
        // running.
        String taskId = MigrateRun.start(project);
        // Polls up to 400 times at 50 ms, about 20 seconds, until the trigger has been started.
        // Stopping earlier would test a task that never reached the scheme.
        for (int i = 0; i < 400 && startOf(ISCDataCopyService.getStarts(), trigger) == null; i++) {
            Thread.sleep(50);
        }
        ScheduleServiceHelper.stopTask(taskId);
        TaskInfo task = ScheduleServiceHelper.awaitTask(taskId, 60_000L);

        // A stopped task ends ABORTED, yet it still marks the running entry D and the project F,
        // and it never starts the next group.
        assertEquals(TaskInfo.ABORTED, task.getStatus());
        DynamicObjectCollection entries = entries(project);
        assertEquals("D", entries.get(0).getString("migratestatus"));
        assertTrue(entries.get(0).getString("migratelog").startsWith("已终止"));
        assertEquals(null, startOf(IscFlowService.getStarts(), flow));
        assertEquals("F", reload(project).getString("projectstatus"));
    }
}
