/*
 * Exercises the eas migration guide's check step end to end. It seeds a database link, a source
 * org table and two ISC copy schemes, builds check items and a project holding them, opens the
 * guide on that project and drives its buttons, background check tasks and repair forms. Check
 * tasks run asynchronously, so each test clicks, waits on the task through follow and ticks the
 * progress bars before asserting row statuses. Rows show F while running, then D when they pass or
 * C when they fail, and E once ignored. Locks on check items are created by hand to steer tasks
 * into failed or aborted ends.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.isc.SourceDatabase;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgIntegratgedCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.AdminOrgIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.BaseUnitIscScheCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.AdminOrgIscScheRepairPlugin;
import kd.imsc.dmw.engine.eas.core.ext.repairitems.base.BaseUnitIscScheRepairPlugin;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemSeed;

/**
 * The migration guide's check step and its repairs: a project of three org check items
 * on the guide's source link, one failing, run from the step's buttons.
 */
class MigrateUserGuideCheckStepTest {

    /**
     * Seeded from the clock modulo one billion, so project and parameter numbers stay distinct
     * across runs sharing a database.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /**
     * FID of the single root row written into the source org table.
     */
    private static final String ROOT = "00000000-0000-0000-0000-000000000000CCE7AED4";

    /**
     * Fixed primary keys of the two copy schemes. They let the check detail and hand-fix forms be
     * asserted to name the admin scheme by id.
     */
    private static final long ADMIN_SCHEME = 665856009486683136L;

    private static final long UNIT_SCHEME = 654075253068218368L;

    /**
     * Page of the default repair way. The test expects the guide to open exactly this address.
     */
    private static final String COMMUNITY = "https://club.example.com/root-org";

    /** The guide's source link (the guide always runs on it when it exists). */
    private static DynamicObject link;

    @BeforeAll
    static void seed() {
        // Runs once per class. After CheckItemSeed.newLink(), the link numbered IMSC_EAS_MIGRATE
        // is loaded, and a new one is saved only when none is found, so reruns reuse it.
        CheckItemSeed.newLink();
        link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id,number",
                new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        if (link == null) {
            link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            link.set("number", "IMSC_EAS_MIGRATE");
            link.set("name", "EAS");
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }

    /** The source root org R01, and the admin and unit schemes rooted there, the admin filter on 01. */
    private static void rootAndSchemes() {
        // Rebuilds the source table on every call, dropping it first, so each test sees exactly
        // one root row R01. Try-with-resources closes the statement and connection, and any SQL
        // failure is rethrown unchecked to fail the test.
        try (Connection conn = SourceDatabase.connect(link.getString("number")); Statement st = conn.createStatement()) {
            st.execute("drop table if exists T_ORG_BaseUnit");
            st.execute("create table T_ORG_BaseUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))");
            st.execute("insert into T_ORG_BaseUnit values ('" + ROOT + "', 'R01', 'Root')");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // The admin scheme filters on 01, not the root's R01, and the tests expect its check to
        // fail. The unit scheme on R01 passes, and one test later sets it to 01 as well so that
        // both fail.
        scheme(ADMIN_SCHEME, "01");
        scheme(UNIT_SCHEME, "R01");
    }

    /**
     * The scheme keeps the given id through CheckItemSeed.fixed. Its root criteria select number
     * R01, and each call adds one fixed filter on flongnumber with the given value before saving.
     */
    private static void scheme(long id, String longNumber) {
        Map<String, Object> values = new HashMap<>();
        values.put("number", "S" + id);
        values.put("parent_field", "parent");
        values.put("default_root_parent", "");
        values.put("root_node_creteria", "number=R01");
        DynamicObject scheme = CheckItemSeed.fixed("isc_data_copy", id, values);
        DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
        filter.set("filter_column", "flongnumber");
        filter.set("filter_value_fixed", longNumber);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** The admin scheme check, fixed on the source side by default or by its one-click repair. */
    private static DynamicObject repairableItem() {
        // Two repair ways. Way B is on the source side, marked default and carrying the community
        // page, so the repair column starts as a hand fix. Way A is the one-click way run by the
        // repair plug-in, and it must be chosen before a one-click repair.
        DynamicObject item = CheckItemSeed.item(AdminOrgIscScheCheckPlugin.class);
        DynamicObjectCollection ways = item.getDynamicObjectCollection("entryentity");
        DynamicObject source = ways.addNew();
        source.set("checkrepairtype", "B");
        source.set("isdefaultrepair", true);
        source.set("repairillust", "在源系统修改根组织");
        source.set("community", COMMUNITY);
        DynamicObject oneClick = ways.addNew();
        oneClick.set("checkrepairtype", "A");
        oneClick.set("repairillust", "把过滤条件改为根组织长编码");
        oneClick.set("issupportrepair", true);
        oneClick.set("repairplugin", AdminOrgIscScheRepairPlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    /** A project not yet checked on the guide's link, with one check entry per item. */
    private static DynamicObject project(DynamicObject... items) {
        // A new project with status A and mode A. Each item gets a check entry with check status A
        // and an empty repair status. With no items the project has no check entries, which suits
        // tests that fill other entries.
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_eas");
        project.set("number", "P" + SEQ.incrementAndGet());
        project.set("name", "迁移");
        project.set("dblink", link);
        project.set("projectstatus", "A");
        project.set("migrationmodel", "A");
        for (DynamicObject item : items) {
            DynamicObject entry = project.getDynamicObjectCollection("checktreeentryentity").addNew();
            entry.set("checkitem", item);
            entry.set("checkstatus", "A");
            entry.set("repairstatus", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }

    /** The guide opened on the project, as its task's click opens it. */
    private static FormView guide(DynamicObject project) {
        // Opened in edit status with the project's key as the projectid custom parameter, which is
        // how the guide knows which project to show.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_migrateuserguide_eas");
        parameter.setAppId("dmw");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("openPageForm", "dmw_migrateuserguide_eas");
        parameter.setCustomParam("projectid", project.getPkValue());
        return FormView.open(parameter);
    }

    /** Clicks a check button, confirming the link in use when the guide asks. */
    private static void click(FormView guide, String key) {
        // Confirms are counted first so that only a confirm raised by this click is considered. It
        // is answered Yes only when its callback id equals the button key, which leaves any other
        // confirm open for the test to handle.
        int asked = guide.getConfirms().size();
        guide.click(key);
        if (guide.getConfirms().size() > asked && key.equals(guide.getConfirms().get(asked).getCallBackId())) {
            guide.answerConfirm(MessageBoxResult.Yes);
        }
    }

    /** Waits for the check task and lets the step's progress bar and its figure follow it. */
    private static TaskInfo follow(FormView guide) {
        // Waits up to 60 seconds for the task whose id the guide stored in checktaskid. It then
        // ticks both progress controls so the guide takes in the finished task, so status
        // assertions must come after this call.
        TaskInfo task = ScheduleServiceHelper.awaitTask((String) guide.getModel().getValue("checktaskid"), 60_000L);
        guide.tickProgress("check_progressbarap");
        guide.tickProgress("check_progressbar_show");
        return task;
    }

    /**
     * One check status per row, in entry order.
     */
    private static List<String> statuses(FormView guide) {
        return guide.getModel().getEntryEntity("checktreeentryentity").stream()
                .map(r -> r.getString("checkstatus")).collect(Collectors.toList());
    }

    @Test
    void checkRepairAndRetry() {
        rootAndSchemes();
        DynamicObject failing = repairableItem();
        // Three items: the integrated admin org check, the unit scheme check and the repairable
        // admin scheme check. Only the last fails, giving D, D, C and project status C.
        DynamicObject project = project(CheckItemSeed.item(AdminOrgIntegratgedCheckPlugin.class),
                CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class), failing);
        FormView guide = guide(project);

        click(guide, "startcheck");
        // While the task runs, every row shows F.
        assertEquals(List.of("F", "F", "F"), statuses(guide));
        assertEquals("COMPLETED", follow(guide).getStatus());
        assertEquals(List.of("D", "D", "C"), statuses(guide));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas")
                .getString("projectstatus"));

        // the failing item's detail lists the scheme to fix on this side
        guide.cellClick("checktreeentryentity", "checkdetail_show", 2);
        // The detail lists one row: the admin scheme by its id, marked with source system B.
        FormView detail = guide.getShownForm("dmw_check_detail");
        DynamicObjectCollection rows = detail.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(ADMIN_SCHEME), String.valueOf(rows.get(0).get("id")));
        assertEquals("B", rows.get(0).getString("sourcesystem"));

        // the one-click way is chosen, confirmed and run
        guide.getModel().setValue("checkrepairtype", "A", 2);
        FormView method = guide.getShownForm("dmw_repair_description");
        method.click("btnok");
        assertEquals("oneKeyRepair", guide.getModel().getValue("repaircolumn", 2));
        oneClickRepair(guide, 2);

        // The row's repair log shows status A and a success count of 1.
        guide.cellClick("checktreeentryentity", "repairlog_show", 2);
        FormView log = guide.getShownForm("dmw_migraterepairlog_eas");
        assertNotNull(log);
        assertEquals("A", log.getModel().getValue("repairstatus"));
        assertEquals(1L, ((Number) log.getModel().getValue("successcount")).longValue());

        // Retry puts only the failed row back to F while the passed rows stay D. Once the task
        // finishes, all three pass and the bar reads 100.
        click(guide, "retrycheck");
        assertEquals(List.of("D", "D", "F"), statuses(guide));
        follow(guide);
        assertEquals(List.of("D", "D", "D"), statuses(guide));
        assertEquals(100, guide.getControl("check_progressbarap", ProgressBar.class).getPercent());
    }

    /** Runs the row's one-click repair from the repair column and waits for it to be applied. */
    private static void oneClickRepair(FormView guide, int row) {
        // Precondition: the row's repair column must already be oneKeyRepair. The chain is repair
        // cell, confirm form OK, then a progress form whose page cache holds the repair task id.
        // Ticking its bar after the task ends closes it and sets the row's repair status to A.
        assertEquals("oneKeyRepair", guide.getModel().getValue("repaircolumn", row));
        guide.cellClick("checktreeentryentity", "repaircolumn_show", row);
        guide.getShownForm("dmw_repair_confirm").click("btnok");
        FormView progress = guide.getShownForm("dmw_exec_progress");
        ScheduleServiceHelper.awaitTask(progress.getPageCache().get("taskId"), 60_000L);
        progress.tickProgress("progressbarap");
        assertTrue(progress.isClosed());
        assertEquals("A", guide.getModel().getValue("repairstatus", row));
    }

    /** An item whose only way, one-click by default, is the repair plug-in. */
    private static DynamicObject oneClickItem(Class<?> check, Class<?> repair) {
        // With a single way of type A marked default, the repair column is one-click without any
        // choice on the method page.
        DynamicObject item = CheckItemSeed.item(check);
        DynamicObject way = item.getDynamicObjectCollection("entryentity").addNew();
        way.set("checkrepairtype", "A");
        way.set("isdefaultrepair", true);
        way.set("repairillust", "把过滤条件改为根组织长编码");
        way.set("issupportrepair", true);
        way.set("repairplugin", repair.getName());
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    @Test
    void oneClickRepairByDefaultAlsoAfterReopening() {
        rootAndSchemes();
        // The unit scheme is moved to 01 as well, so both checks fail, giving C and C.
        scheme(UNIT_SCHEME, "01");
        DynamicObject project = project(oneClickItem(AdminOrgIscScheCheckPlugin.class, AdminOrgIscScheRepairPlugin.class),
                oneClickItem(BaseUnitIscScheCheckPlugin.class, BaseUnitIscScheRepairPlugin.class));
        FormView guide = guide(project);
        click(guide, "startcheck");
        follow(guide);
        assertEquals(List.of("C", "C"), statuses(guide));
        oneClickRepair(guide, 0);
        // the other item's way picked on the method page is kept on the project for the reopened guide
        guide.cellClick("checktreeentryentity", "repairillust", 1);
        guide.getShownForm("dmw_repair_description").click("btnok");
        // The guide is closed and a new one opened on the same project. The precondition check
        // inside oneClickRepair then shows that row 1's repair column survived the reopening.
        guide.close();
        oneClickRepair(guide(project), 1);
    }

    @Test
    void interruptStopsTheCheckAndReleasesItsLocks() {
        rootAndSchemes();
        DynamicObject item = CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class);
        List<Long> ids = List.of((Long) item.getPkValue());
        FormView guide = guide(project(item));
        // Before any start, interrupt only shows a tip.
        guide.click("interruptcheck");
        assertEquals("任务未开始，无需转中止。", last(guide.getTipNotifications()));

        // a run whose container died left its lock on the item
        BizLocker.create().doLock(ids, "dmw_migratecheckitem_eas");
        // The start is made while the item is locked. Interrupting and answering Yes ends the task
        // as ABORTED, the row fails with the container-restart detail, and no lock row is left for
        // this form and these ids.
        click(guide, "startcheck");
        guide.click("interruptcheck");
        guide.answerConfirm(MessageBoxResult.Yes);
        assertEquals("ABORTED", follow(guide).getStatus());

        assertEquals(List.of("C"), statuses(guide));
        assertEquals("容器重启，状态为终止。", guide.getModel().getValue("checkdetail", 0));
        assertFalse(QueryServiceHelper.exists("dmw_bizlock", new QFilter("formid", "=", "dmw_migratecheckitem_eas")
                .and("dataid", "in", ids).toArray()));
        // the released lock lets the retry run
        guide.click("retrycheck");
        assertEquals(List.of("F"), statuses(guide));
        follow(guide);
        assertEquals(List.of("D"), statuses(guide));
    }

    @Test
    void aFailedCheckTaskFailsTheProject() {
        DynamicObject item = CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class);
        DynamicObject project = project(item);
        FormView guide = guide(project);
        // another run holds the item, so the task fails
        BizLocker.create().doLock(List.of((Long) item.getPkValue()), "dmw_migratecheckitem_eas");
        click(guide, "startcheck");
        assertEquals("FAILED", follow(guide).getStatus());

        assertEquals("C", BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas")
                .getString("projectstatus"));
    }

    @Test
    void backgroundHandsTheRunningCheckToThePanel() {
        rootAndSchemes();
        DynamicObject project = project(CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class));
        FormView guide = guide(project);
        // Before any start, background only shows a tip.
        guide.click("checkbackground");
        assertEquals("任务未开始，无需转后台。", last(guide.getTipNotifications()));

        click(guide, "startcheck");
        // Moving to the background and answering Yes closes the guide while the task keeps running
        // to COMPLETED and stays known to the task panel.
        guide.click("checkbackground");
        guide.answerConfirm(MessageBoxResult.Yes);
        String taskId = (String) guide.getModel().getValue("checktaskid");
        assertTrue(TaskClientProxy.isExistTask(taskId));
        assertTrue(guide.isClosed());
        assertEquals("COMPLETED", ScheduleServiceHelper.awaitTask(taskId, 60_000L).getStatus());

        // the task clicked in the panel opens the guide on its project again
        TaskClientProxy.click(taskId);
        FormView reopened = guide.getShownForm("dmw_migrateuserguide_eas");
        assertEquals(project.getString("number"), reopened.getModel().getValue("projectnumber"));
        assertEquals(List.of("D"), statuses(reopened));
    }

    @Test
    void ignoreSavesItsLogAndPassesTheProject() {
        rootAndSchemes();
        DynamicObject failing = repairableItem();
        DynamicObject project = project(CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class), failing);
        FormView guide = guide(project);
        click(guide, "startcheck");
        follow(guide);

        // the default way's community page, and its fix by hand in the source system
        guide.cellClick("checktreeentryentity", "community_show", 1);
        // The community cell opens the default way's page.
        assertEquals(COMMUNITY, last(guide.getOpenedUrls()));
        // With way B as default, the repair cell shows the hand-fix form. It lists the admin
        // scheme by id and receives the link's key as dblinkid.
        guide.cellClick("checktreeentryentity", "repaircolumn_show", 1);
        FormView handFix = guide.getShownForm("dmw_hand_fix");
        assertEquals(String.valueOf(ADMIN_SCHEME), String.valueOf(handFix.getModel().getEntryEntity("entryentity").get(0).get("id")));
        assertEquals(link.getPkValue(), handFix.getFormShowParameter().getCustomParam("dblinkid"));

        // Clicking the failed row's status cell selects it for ignorecheck. That turns the row to
        // E, sets the stored project status to D and saves an ignore log with the item's number
        // and a detail naming the 01 filter.
        guide.cellClick("checktreeentryentity", "checkstatus", 1);
        guide.invokeOperation("ignorecheck");
        assertEquals(List.of("D", "E"), statuses(guide));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas")
                .getString("projectstatus"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("dmw_ignorelog_eas",
                "checkitemnumber,projectnumber,checkdetail",
                new QFilter("projectnumber", "=", project.getString("number")).toArray());
        assertEquals(failing.getString("number"), log.getString("checkitemnumber"));
        assertTrue(log.getString("checkdetail").contains("01"));
    }

    @Test
    void iscLogLinkListsTheExecution() {
        // An empty execution is saved only to obtain a key for the migration row to point at.
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        SaveServiceHelper.save(new DynamicObject[]{execution});
        DynamicObject project = project();
        DynamicObject row = project.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("migrateobjectname", "凭证");
        row.set("integrattype", "isc_data_copy_trigger");
        row.set("migratestatus", "D");
        // The execution id is stored as text on the migration row.
        row.set("iscexcutionid", String.valueOf(execution.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView guide = guide(project);

        // The guide shows migration rows in migtreeentryentity. With row 0 selected, toisclog
        // opens an execution list holding only that one execution.
        guide.cellClick("migtreeentryentity", "migrateobjname", 0);
        guide.invokeOperation("toisclog");
        ListView list = (ListView) guide.getShownForm("bos_list");
        assertEquals("isc_data_copy_execution", list.getBillFormId());
        assertEquals(List.of(execution.getPkValue()), list.getBillList().getRows().stream()
                .map(r -> r.getPkValue()).collect(Collectors.toList()));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    private static <T> T last(List<T> values) {
        return values.get(values.size() - 1);
    }

    @Test
    void checkParametersUpdateSaveAndRevert() {
        // A check parameter of data type B. The guide's model holds it in a field named imscdmw_
        // plus the parameter number, so number V123 gives imscdmw_V123.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("dmw_checkitem_param_eas");
        param.set("number", "V" + SEQ.incrementAndGet());
        param.set("name", "期间");
        param.set("datatype", "B");
        SaveServiceHelper.save(new DynamicObject[]{param});
        String column = "imscdmw_" + param.getString("number");
        DynamicObject project = project();
        // Two items with defaults 12 and 3. Each gets a check entry and a parameter row whose
        // autoparam_tag JSON holds the value under that column and the label under
        // autoFieldMessage.
        for (String defaultValue : List.of("12", "3")) {
            DynamicObject item = CheckItemSeed.item(BaseUnitIscScheCheckPlugin.class);
            DynamicObject var = item.getDynamicObjectCollection("paramentry").addNew();
            var.set("varsign", param);
            var.set("defaultvalue", defaultValue);
            SaveServiceHelper.save(new DynamicObject[]{item});
            DynamicObject check = project.getDynamicObjectCollection("checktreeentryentity").addNew();
            check.set("checkitem", item);
            check.set("checkstatus", "A");
            DynamicObject row = project.getDynamicObjectCollection("checkparamentry").addNew();
            row.set("checkitemvar", item);
            row.set("checkstatusvar", "A");
            row.set("autoparam_tag", "{\"" + column + "\":\"" + defaultValue + "\",\"autoFieldMessage\":{\"" + column + "\":\"期间\"}}");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView guide = guide(project);

        // The parameter button switches to tabpageap. The batch update then sets both selected
        // rows to 6 in the form only.
        guide.click("gocheckparam");
        assertEquals("tabpageap", guide.getControl("tabap", Tab.class).getCurrentTab());
        guide.getControl("checkparamentry", EntryGrid.class).selectRows(0, 1);
        guide.click("batchupdateparam");
        FormView update = guide.getShownForm("dmw_batchupdate_param");
        assertEquals("期间", update.getModel().getValue("paramname", 0));
        update.getModel().setValue("paramvalue", "6", 0);
        update.click("btnok");
        assertEquals(List.of("6", "6"), params(guide, column));

        // going on to the check unsaved asks first; No goes on without saving
        guide.click("gocheck");
        assertEquals("callback_isupdatedata", last(guide.getConfirms()).getCallBackId());
        guide.answerConfirm(MessageBoxResult.No);
        // The guide moves on to tabpageap5 while the saved tag still holds 12.
        assertEquals("tabpageap5", guide.getControl("tabap", Tab.class).getCurrentTab());
        assertTrue(savedParams(project).contains("\"" + column + "\":\"12\""));

        // Saving writes the new value 6 to the stored tag.
        guide.click("saveparamvalue");
        assertEquals("保存成功。", last(guide.getSuccessNotifications()));
        assertTrue(savedParams(project).contains("\"" + column + "\":\"6\""));

        guide.click("revertparam");
        FormView revert = guide.getShownForm("dmw_revert_checkparam");
        // Selecting the first row of the revert form and confirming brings both rows back to their
        // items' defaults, 12 and 3.
        revert.getModel().setValue("selected", true, 0);
        revert.click("btnok");
        assertEquals(List.of("12", "3"), params(guide, column));
    }

    private static List<Object> params(FormView guide, String column) {
        // Reads the parameter column on rows 0 and 1 only, matching the two rows seeded.
        return List.of(guide.getModel().getValue(column, 0), guide.getModel().getValue(column, 1));
    }

    private static String savedParams(DynamicObject project) {
        // Reads from the database, so it shows only saved values and never unsaved edits in the
        // guide.
        return BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas")
                .getDynamicObjectCollection("checkparamentry").get(0).getString("autoparam_tag");
    }
}
