/*
 * Checks the rules of a migration run. Each test builds a project through MigrateRun, runs
 * MigrateItemTask through the scheduler and waits for it to end. It then reads the saved statuses
 * of the entries and of the project. ISCDataCopyService.getStarts records the triggers that were
 * started, and IscFlowService.setOutcome sets in advance what a flow returns.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate;

import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.entries;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.flow;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.project;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.reload;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.run;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.trigger;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.isc.IscFlowService;
import kd.bos.isc.IscStart;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;

/**
 * The rules of the migration run: groups run in the numeric order of their sort numbers, a manual
 * entry comes last and is handed to the user, a partly failed scheme stops the later groups, and
 * the project status follows its entries.
 */
class MigrateExecRulesTest {

    /**
     * Reloads the project first, so the statuses are the saved ones, in entry order.
     */
    private static List<String> statuses(DynamicObject project) {
        return entries(project).stream().map(e -> e.getString("migratestatus")).collect(Collectors.toList());
    }

    @Test
    void groupsRunInNumericSortOrder() {
        // The trigger with sort number 10 is made first, so it runs second only if sort numbers
        // are compared as numbers (9 < 10) and not as text ("10" < "9") or by creation order.
        DynamicObject tenth = trigger();
        DynamicObject ninth = trigger();
        DynamicObject project = project("D", tenth, 10, ninth, 9);

        run(project);

        List<String> started = ISCDataCopyService.getStarts().stream().map(IscStart::getNumber).collect(Collectors.toList());
        assertTrue(started.indexOf(ninth.getString("number")) < started.indexOf(tenth.getString("number")));
        assertEquals(List.of("C", "C"), statuses(project));
    }

    @Test
    void aManualEntryRunsLastAndWaitsForTheUser() {
        DynamicObject trigger = trigger();
        // The manual entry has sort number 1 but must run after the trigger with sort number 2. It
        // ends in "B", with a log asking for manual handling, and the project stays in "E".
        DynamicObject project = project("D", null, 1, trigger, 2);

        run(project);

        DynamicObjectCollection entries = entries(project);
        assertEquals(List.of("B", "C"), statuses(project));
        assertEquals("请人工处理迁移对象：object0。", entries.get(0).getString("migratelog"));
        assertEquals("E", reload(project).getString("projectstatus"));
    }

    @Test
    void aPartlyFailedFlowStopsTheLaterGroups() {
        DynamicObject flow = flow();
        DynamicObject trigger = trigger();
        // The flow completes with 3 successes and 1 failure; the partial failure must put its
        // entry in "E" with the flow's error message as its log.
        IscFlowService.setOutcome(flow.getString("number"), "Complete", "",
            Map.of("success_count", 3, "failed_count", 1, "errormessage", "1条失败"));
        DynamicObject project = project("D", flow, 1, trigger, 2);

        run(project);

        assertEquals(List.of("E", "A"), statuses(project));
        assertEquals("1条失败", entries(project).get(0).getString("migratelog"));
        // The later trigger must never have been started, so its entry keeps its initial status
        // "A" and the project ends in "F".
        assertFalse(ISCDataCopyService.getStarts().stream().anyMatch(s -> s.getNumber().equals(trigger.getString("number"))));
        assertEquals("F", reload(project).getString("projectstatus"));
    }

    @Test
    void theProjectStatusFollowsItsEntries() {
        // Each case is the first entry's status, the second entry's status and the project status
        // expected from them; for example, "B" then "C" gives "E".
        String[][] cases = {{"B", "C", "E"}, {"C", "G", "G"}, {"C", "A", "H"}, {"C", "D", "F"}, {"A", "A", "F"}};
        for (String[] c : cases) {
            DynamicObject project = project("E", null, 1, null, 2);
            DynamicObjectCollection entries = project.getDynamicObjectCollection("treeentryentity");
            entries.get(0).set("migratestatus", c[0]);
            entries.get(1).set("migratestatus", c[1]);
            SaveServiceHelper.save(new DynamicObject[]{project});
            // Only the status derivation is exercised here, with no run: the entry statuses are
            // saved directly, and then the project status is recomputed from them.
            MigrateUserGuideExcuteHelper.updateProjectStatus((Long) project.getPkValue(), "dmw_migrateproject_eas");
            assertEquals(c[2], reload(project).getString("projectstatus"), c[0] + c[1]);
        }
    }
}
