/*
 * Seeds a source database with SQL tables for cash flow items and account schemes, and the target
 * side with fixed records, then builds a project from check items, runs the check on it and
 * asserts which source ids and target ids each item reports. Each test seeds everything before
 * building its project, so that the check sees the seeded rows.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.CashFlowRateCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.CashFlowSupplyInfoCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.MainAccountBookCheckPlugin;

/**
 * The cash flow and account book check items run by the check step: first-level rate-change
 * and supplement items on both sides, and the one main account book on each side.
 */
class CashFlowCheckItemsTest {

    @Test
    void cashFlowItemsAndMainAccountBook() {
        CheckItemRun run = CheckItemRun.newLink();
        run.source("create table T_BD_CashFlowItem (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FLEVEL int, FTYPE varchar(1), FISEXCHANGE varchar(1))",
                "insert into T_BD_CashFlowItem values ('e1', 'E1', 'Rate', 1, '0', '1'), ('e2', 'E2', 'Sub', 2, '0', '1'),"
                        + " ('e3', 'S1', 'Supply', 1, '1', '0')",
                "create table T_BKS_AcountScheme (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISMASTER int)",
                "insert into T_BKS_AcountScheme values ('b1', 'BK2', 'Main', 1), ('b2', 'BK3', 'Other', 0)");
        // Clears the target's first-level cash flow items before the fixed ones below, so that
        // leftovers from other runs cannot join the expected ids.
        DeleteServiceHelper.delete("gl_cashflowitem", new QFilter("level", "=", 1L).toArray());
        CheckItemRun.fixed("gl_cashflowitem", 7_000_001L, Map.of("number", "R1", "isexchangerate", true, "level", 1L));
        CheckItemRun.fixed("gl_cashflowitem", 7_000_002L, Map.of("number", "R2", "isexchangerate", true, "level", 1L));
        CheckItemRun.fixed("gl_cashflowitem", 7_000_003L, Map.of("number", "S1", "type", "3", "level", 1L));
        CheckItemRun.fixed("gl_cashflowitemusereg", 7_000_005L, Map.of("dataid", 7_000_002L, "useorgid", 1L, "isassign", "1"));
        CheckItemRun.fixed("isc_data_copy_trigger", 2073934564962656256L, Map.of("number", "T"));
        // Clears the target's account book types of account type "1" before adding BK1, so that
        // BK1 can be the only one.
        DeleteServiceHelper.delete("bd_accountbookstype", new QFilter("accounttype", "=", "1").toArray());
        CheckItemRun.fixed("bd_accountbookstype", 7_000_004L, Map.of("number", "BK1", "accounttype", "1"));
        DynamicObject rate = CheckItemRun.item(CashFlowRateCheckPlugin.class);
        DynamicObject supply = CheckItemRun.item(CashFlowSupplyInfoCheckPlugin.class);
        DynamicObject book = CheckItemRun.item(MainAccountBookCheckPlugin.class);
        // The project takes the three items together, so a single check run produces a log for
        // each of them.
        DynamicObject project = run.project(rate, supply, book);

        run.check(project);

        // Two rate-change items here (R2 assigned to an org, so in use) and one in the source; the
        // supplement item matches by number.
        CheckItemRun.assertFix(project, rate, List.of("e1"), List.of(7_000_001L, 7_000_002L));
        assertEquals("2", CheckItemRun.log(project, rate).getParamMap().get("checkEntryMark"));
        CheckItemRun.assertFix(project, supply, List.of(), List.of());
        // b1 is the only source row with FISMASTER 1, so b2 is left out; BK1 is the single target
        // record.
        CheckItemRun.assertFix(project, book, List.of("b1"), List.of(7_000_004L));
    }

    @Test
    void onlySupplementItems01And02Pass() {
        CheckItemRun run = CheckItemRun.newLink();
        run.source("create table T_BD_CashFlowItem (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FLEVEL int, FTYPE varchar(1), FISEXCHANGE varchar(1))",
                "insert into T_BD_CashFlowItem values ('e3', 'S1', 'Supply', 1, '1', '0'), ('e4', 'S2', 'Other', 1, '2', '0')");
        DeleteServiceHelper.delete("gl_cashflowitem", new QFilter("level", "=", 1L).toArray());
        // The target's only first-level items are 01 and 02, both of type "3", because the delete
        // above clears any others.
        CheckItemRun.fixed("gl_cashflowitem", 7_000_011L, Map.of("number", "01", "type", "3", "level", 1L));
        CheckItemRun.fixed("gl_cashflowitem", 7_000_012L, Map.of("number", "02", "type", "3", "level", 1L));
        DynamicObject supply = CheckItemRun.item(CashFlowSupplyInfoCheckPlugin.class);
        DynamicObject project = run.project(supply);

        run.check(project);

        // Only the supplement items 01 and 02 here: not reported, with no downgrade set.
        CheckItemRun.assertFix(project, supply, List.of(), List.of());
    }
}
