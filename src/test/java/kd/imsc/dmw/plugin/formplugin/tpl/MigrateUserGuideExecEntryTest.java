/*
 * Drives the execute step's row operations on an opened guide and checks what each one produces:
 * starts counted on ISCDataCopyService, entry statuses, the newest confirm or tip, and the form it
 * shows. Every test builds a project with MigrateRun.project and opens it with the helpers of
 * MigrateUserGuideExecStepTest. A run must therefore be followed with follow before its statuses
 * are read. operate presets the page cache and the current row before each operation.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.project;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.reload;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.save;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.trigger;
import static kd.imsc.dmw.plugin.formplugin.tpl.MigrateUserGuideExecStepTest.click;
import static kd.imsc.dmw.plugin.formplugin.tpl.MigrateUserGuideExecStepTest.follow;
import static kd.imsc.dmw.plugin.formplugin.tpl.MigrateUserGuideExecStepTest.guide;
import static kd.imsc.dmw.plugin.formplugin.tpl.MigrateUserGuideExecStepTest.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun;

/**
 * The execute step's entry operations: a single entry's start, its integration log, the
 * manual page of a manual entry and marking it complete, the verification of a migrated object and
 * the links of the card entries.
 */
class MigrateUserGuideExecEntryTest {

    /** Selects the entry row and runs the operation on it, the link in use confirmed. */
    private static void operate(FormView guide, int row, String operation) {
        guide.getPageCache().put("check_conn_config_diff", "yes");
        // The operation acts on the current row of migtreeentryentity, so the row index must be
        // set before invokeOperation is called.
        guide.getModel().setEntryCurrentRowIndex("migtreeentryentity", row);
        guide.invokeOperation(operation);
    }

    /**
     * Expects a view shown with a ListShowParameter, as every bos_list form passed here is; the
     * bill form id tells which entity the list shows.
     */
    private static String billFormId(FormView list) {
        return ((ListShowParameter) list.getFormShowParameter()).getBillFormId();
    }

    /**
     * Counts the recorded starts whose number equals the trigger's number, so a scheme started
     * twice gives 2 and one never started gives 0.
     */
    private static long startsOf(DynamicObject trigger) {
        return ISCDataCopyService.getStarts().stream().filter(s -> s.getNumber().equals(trigger.getString("number"))).count();
    }

    @Test
    void manualExecStartsTheSelectedEntryAndToIscLogShowsItsExecution() {
        DynamicObject first = trigger();
        DynamicObject second = trigger();
        // The project holds both triggers, and only row 1 is operated on, so the first trigger
        // must show no starts.
        FormView guide = guide(project("D", first, 1, second, 2));

        operate(guide, 1, "manualexec");
        follow(guide);
        // The first trigger stays at 0 starts because manualexec runs only the selected row; row 0
        // keeps A while row 1 ends at C.
        assertEquals(0, startsOf(first));
        assertEquals(List.of("A", "C"), statuses(guide));

        // a migrated entry asks before it runs again
        operate(guide, 1, "manualexec");
        // The newest confirm is read from the end of the list; answering Yes lets the run go, and
        // the second trigger's start count then shows it.
        assertEquals("该对象已完成迁移，请确认是否再次迁移？", guide.getConfirms().get(guide.getConfirms().size() - 1).getMessage());
        guide.answerConfirm(MessageBoxResult.Yes);
        follow(guide);
        // Two starts for the second trigger: one from the first run and one after the Yes.
        assertEquals(2, startsOf(second));

        // toisclog on the same row opens a bos_list whose bill form is the data copy execution
        // log.
        operate(guide, 1, "toisclog");
        assertEquals("isc_data_copy_execution", billFormId(guide.getShownForm("bos_list")));
    }

    @Test
    void aManualEntryAsksForItsPageAndIsMarkedComplete() {
        DynamicObject project = project("D", trigger(), 1, null, 2);
        // Row 1 was built with a null scheme; it is the entry given a manual page below.
        DynamicObject manual = project.getDynamicObjectCollection("treeentryentity").get(1);
        manual.set("manualpage", save("bos_formmeta", "number", "bd_account_migrate", "name", "科目迁移"));
        manual.set("manualpageparam", "{\"parametertype\":\"ListShowParameter\"}");
        // The manual page and its parameter must be saved before guide() opens the project,
        // because only the project id is passed to it.
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView guide = guide(project);

        click(guide, "startmigrate");
        follow(guide);
        // The run halts at the manual row: row 0 completes with C, row 1 waits with B, and the
        // saved project is left at E.
        assertEquals(List.of("C", "B"), statuses(guide));
        assertEquals("E", reload(project).getString("projectstatus"));
        FormView.Confirm ask = guide.getConfirms().get(guide.getConfirms().size() - 1);
        assertEquals("很抱歉，请人工处理迁移对象：object1。", ask.getMessage());
        // Answering Yes opens the manual page as a list, since its parameter type is
        // ListShowParameter, on bd_account_migrate.
        guide.answerConfirm(MessageBoxResult.Yes);
        assertEquals("bd_account_migrate", billFormId(guide.getShownForm("bos_list")));

        // markcomplete sets row 1 to G, and the saved project status follows to G.
        operate(guide, 1, "markcomplete");
        assertEquals(List.of("C", "G"), statuses(guide));
        assertEquals("G", reload(project).getString("projectstatus"));
    }

    @Test
    void executeVerifyOpensTheObjectsCheckScheme() {
        DynamicObject object = save("dmw_migrateobject_eas", "number", MigrateRun.number("O"), "name", "凭证");
        // The scheme is enabled, system preset and checks this object; executeverify must open
        // exactly this scheme for the entry's object.
        DynamicObject scheme = save("dmw_datacheck_scheme", "number", MigrateRun.number("V"), "name", "凭证核对",
            "checkobject", object.getPkValue(), "enable", "1", "issyspreset", true);
        DynamicObject project = project("G", trigger(), 1);
        // Row 0 is given the migrate object so that executeverify can reach the check scheme
        // through it.
        project.getDynamicObjectCollection("treeentryentity").get(0).set("migrateobject", object);
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView guide = guide(project);

        operate(guide, 0, "executeverify");
        assertEquals(scheme.getPkValue(), guide.getShownForm("dmw_datacheck_scheme").getModel().getDataEntity().getPkValue());
    }

    @Test
    void relPageLinksOpenTheirPages() {
        DynamicObject project = project("D", trigger(), 1);
        DynamicObjectCollection cards = project.getDynamicObjectCollection("cardentryentity");
        DynamicObject card = cards.addNew();
        // Slot 1 holds a BaseFormModel page and slot 12 a MobileFormModel page; only the first
        // type opens a list.
        card.set("relpagename1", "期间");
        card.set("relpageid1", "bd_period");
        card.set("relpagetype1", "BaseFormModel");
        card.set("relpagename12", "门户");
        card.set("relpageid12", "bos_portal");
        card.set("relpagetype12", "MobileFormModel");
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView guide = guide(project);

        guide.hyperLinkClick("cardentryentity", "relpagename1", 0);
        assertEquals("bd_period", billFormId(guide.getShownForm("bos_list")));
        guide.hyperLinkClick("cardentryentity", "relpagename12", 0);
        // The mobile-type link gives a tip instead of a form, so the count of shown forms stays at
        // the one list.
        assertEquals("此迁移数据查看类型暂不支持跳转。", guide.getTipNotifications().get(guide.getTipNotifications().size() - 1));
        assertEquals(1, guide.getShownForms().size());
    }
}
