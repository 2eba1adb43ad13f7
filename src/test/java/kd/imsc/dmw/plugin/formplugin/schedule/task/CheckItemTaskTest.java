/*
 * Runs the check step twice on one project with two items and checks the statuses the task writes.
 * In the first run the bank account item flags one source row and its entry becomes C. The project
 * item passes and its entry becomes D, so the project ends as C. After the source row is
 * corrected, the second run turns the bank entry and the project to D.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.scmc.im.ProjectIsSysCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.AccountBankLengthCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * The check step's task: each item's entry gets its status and log, the project C while one fails
 * and D once all pass, and the task ends at 100.
 */
class CheckItemTaskTest {

    @Test
    void checksItemsAndSetsProjectStatus() {
        CheckItemRun run = CheckItemRun.newLink();
        // b1's account has 13 characters and b2's has 31; only b2 is expected to be flagged.
        run.source("create table T_BD_AccountBanks (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80),"
                        + " FBANKACCOUNTNUMBER varchar(80))",
                "insert into T_BD_AccountBanks values ('b1', '01', 'ok', '6222020200001')",
                "insert into T_BD_AccountBanks values ('b2', '02', 'long', '1234567890123456789012345678901')",
                "create table T_BD_Project (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80), FISSYSCREATE char(1))",
                "create table T_MM_Project (fid varchar(44), FPROJECTASSISTID varchar(44))",
                "insert into T_BD_Project values ('p1', 'PR1', 'sys', '1')",
                "insert into T_MM_Project values ('m1', 'p1')");
        DynamicObject bank = CheckItemRun.item(AccountBankLengthCheckPlugin.class);
        // p1 is system-created and referenced by m1, so this item is expected to pass.
        DynamicObject projectItem = CheckItemRun.item(ProjectIsSysCheckPlugin.class);
        DynamicObject project = run.project(bank, projectItem);

        TaskInfo task = run.check(project);

        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // A finished task reports progress 100.
        assertEquals(100, task.getProgress());
        CheckItemLog bankLog = CheckItemRun.log(project, bank);
        assertEquals("B", bankLog.getStatus());
        assertEquals(List.of("b2"), CheckItemRun.fixIds(bankLog, "A"));
        assertEquals("C", CheckItemRun.entry(project, bank).getString("checkstatus"));
        // The entry's checkdetail_tag holds the item's detail text, which must contain the given
        // label.
        assertTrue(CheckItemRun.entry(project, bank).getString("checkdetail_tag").contains("银行账号"));
        assertEquals("A", CheckItemRun.log(project, projectItem).getStatus());
        assertEquals("D", CheckItemRun.entry(project, projectItem).getString("checkstatus"));
        // One failing item is enough to put the whole project at C.
        assertEquals("C", CheckItemRun.reload(project).getString("projectstatus"));

        // Shortening b2's account to 4 characters removes the only failing row, so rerunning the
        // same project must make everything pass.
        run.source("update T_BD_AccountBanks set FBANKACCOUNTNUMBER = '6222' where fid = 'b2'");
        assertEquals(TaskInfo.COMPLETED, run.check(project).getStatus());
        assertEquals("D", CheckItemRun.entry(project, bank).getString("checkstatus"));
        assertEquals("D", CheckItemRun.reload(project).getString("projectstatus"));
    }
}
