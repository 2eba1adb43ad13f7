/*
 * Drives the balance check guide from end to end through the form test harness. A missing source
 * link closes the guide. Pickers fill number and name fields from rows written to the source
 * database. The fetch and check operations each start a scheduled task that runs a preset service
 * flow, and the tests check its recorded arguments. Progress ticks then report completion and
 * embed result lists. Permissions are denied inside try blocks and granted again in finally, so
 * later tests still have them.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.isc.IscFlowService;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The balance check guide: the source link it needs, the pickers of source data, the fetch and
 * check steps with their tasks, lists and progress, and the move of a task to the background.
 */
class BalanceCheckGuideFormPluginTest {

    @Test
    void asksForASourceLinkFirst() {
        // Deletes the link before the guide opens, so the guide's first confirm asks for it.
        BalanceRun.noEasLink();
        FormView guide = BalanceRun.guide();

        FormView.Confirm confirm = guide.getConfirms().get(0);
        assertEquals("dmw_easdblink", confirm.getCallBackId());
        // Answering No to the link confirm closes the guide instead of leaving it open without a
        // source.
        guide.answerConfirm(MessageBoxResult.No);
        assertTrue(guide.isClosed());
    }

    @Test
    void picksSourceDataIntoNumberAndName() {
        BalanceRun.easLink();
        // The unique suffix u marks every source row of this run, so searches for u ignore rows
        // left by earlier runs in the shared source tables.
        String u = BalanceRun.unique("U");
        // Tables are created or widened without being dropped, because other tests may already
        // have created them with other columns.
        BalanceRun.sourceTable("t_bd_periodtype", "fid varchar(44)", "fnumber varchar(80)", "fname_l2 varchar(80)");
        BalanceRun.sourceTable("t_bd_currency", "fid varchar(44)", "fnumber varchar(80)", "fname_l2 varchar(80)");
        BalanceRun.sourceTable("t_bd_accounttable", "fid varchar(44)", "fname_l2 varchar(80)");
        BalanceRun.sourceTable("t_bks_acountscheme", "fid varchar(44)", "fnumber varchar(80)", "fname_l2 varchar(80)",
                "fperiodtypeid varchar(44)", "faccounttableid varchar(44)", "fcurrencyid varchar(44)",
                "fismaster char(1)", "fislock char(1)");
        BalanceRun.sourceTable("t_bd_period", "fid varchar(44)", "fnumber varchar(80)", "fdescription_l2 varchar(80)",
                "fperiodyear int", "fperiodnumber int", "fbegindate timestamp", "fenddate timestamp",
                "fisadjustperiod char(1)", "ftypeid varchar(44)");
        // The book type row links to the period type and currency by id. That link lets one pick
        // fill the period type and currency fields as well.
        BalanceRun.source("insert into t_bd_periodtype (fid, fnumber, fname_l2) values ('pt" + u + "', 'PT" + u
                        + "', 'Month')",
                "insert into t_bd_currency (fid, fnumber, fname_l2) values ('c" + u + "', 'CNY" + u + "', 'Yuan')",
                "insert into t_bks_acountscheme (fid, fnumber, fname_l2, fperiodtypeid, fcurrencyid) values ('b" + u
                        + "', 'BT" + u + "', 'Main', 'pt" + u + "', 'c" + u + "')",
                "insert into t_bd_period (fid, fnumber, fdescription_l2, ftypeid) values ('p1" + u + "', '" + u
                        + "202401', 'Jan', 'pt" + u + "')",
                "insert into t_bd_period (fid, fnumber, fdescription_l2, ftypeid) values ('p2" + u + "', '" + u
                        + "202402', 'Feb', 'pt" + u + "')");
        FormView guide = BalanceRun.guide();

        // The picker key joins the id, number, name, period type number and name, and currency
        // number and name with "#", for example "bU#BTU#Main#PTU#Month#CNYU#Yuan".
        pick(guide, "prebooktypename", u, "b" + u + "#BT" + u + "#Main#PT" + u + "#Month#CNY" + u + "#Yuan");
        assertEquals("BT" + u, guide.getModel().getValue("prebooktypenumber"));
        assertEquals("Month", guide.getModel().getValue("preperiodtypename"));
        assertEquals("CNY" + u, guide.getModel().getValue("prelocalcurrencynumber"));

        // Picking an end period before a start period is refused with a tip, and no picker is
        // expected to open.
        guide.click("preendperiodname");
        assertEquals(List.of("请录入EAS开始期间。"), guide.getTipNotifications());
        pick(guide, "prestartperiodname", u, "p1" + u + "#" + u + "202401#Jan");
        pick(guide, "preendperiodname", u, "p1" + u + "#" + u + "202401#Jan");
        assertEquals(u + "202401", guide.getModel().getValue("preendperiodnumber"));
        // Picking Feb as the start while the end is Jan is refused: the second tip is the order
        // error, and the start name stays Jan.
        pick(guide, "prestartperiodname", u, "p2" + u + "#" + u + "202402#Feb");
        assertEquals("EAS开始期间不能大于EAS结束期间。", guide.getTipNotifications().get(1));
        assertEquals("Jan", guide.getModel().getValue("prestartperiodname"));
    }

    @Test
    void fetchesThenChecksWithTheirTasks() {
        BalanceRun.easLink();
        // The flow numbers returned here are how lastStart finds the recorded starts of the flows
        // with the preset ids.
        String fetchFlow = BalanceRun.flow(BalanceRun.FETCH_FLOW_ID, "companyNumbers");
        String checkFlow = BalanceRun.flow(BalanceRun.CHECK_FLOW_ID, "companyNumbers", "checkCurrencyNumber");
        DynamicObject easOrg = BalanceRun.record("bos_org", "number", BalanceRun.unique("EO"), "name", "eas org");
        DynamicObject org = BalanceRun.record("bos_org", "number", BalanceRun.unique("O"), "name", "org");
        FormView guide = BalanceRun.guide();
        fillFetch(guide, easOrg);

        // While the permission is denied, the fetch shows an error and writes no task id, so
        // balancetaskid stays empty.
        PermissionServiceHelper.deny("dmw_balancecheckdata", "52ISEKJQHURI");
        try {
            guide.invokeOperation("queryeasbalance");
        } finally {
            PermissionServiceHelper.grant("dmw_balancecheckdata", "52ISEKJQHURI");
        }
        assertEquals(List.of("无“EAS科目余额核对数据”的“获取数据”权限，请联系管理员。"), guide.getErrorNotifications());
        assertEquals("", guide.getModel().getValue("balancetaskid"));

        // A successful fetch stores its task id, shows the progress bar and disables next until
        // the task ends.
        guide.invokeOperation("queryeasbalance");
        String fetchTask = (String) guide.getModel().getValue("balancetaskid");
        assertTrue(guide.isVisible("exec_balanceprogressbar"));
        assertFalse(guide.isEnable("btnnext"));
        DynamicObject fetched = BalanceRun.record("dmw_easbalance", "taskid", fetchTask, "easorgid", easOrg.getPkValue(),
                "easorgnumber", easOrg.getString("number"), "easorgname", "eas org", "orgid", org, "excutestatus", "2",
                "detaildatadiff", "0");
        BalanceRun.entry(fetched, "currencyfornumber", "CNY", "currencyforname", "Yuan");
        SaveServiceHelper.save(new DynamicObject[]{fetched});
        ScheduleServiceHelper.awaitTask(fetchTask, 30_000L);
        // The flow's first argument is the list of chosen source org numbers, taken from the
        // number of the picked org record.
        assertEquals(List.of(easOrg.getString("number")), ((List<?>) BalanceRun.lastStart(fetchFlow).getArgs()).get(0));
        // Only the progress tick reports completion: the success message, the enabled next button
        // and the embedded balance list.
        guide.tickProgress("exec_balanceprogressbar");

        assertEquals(List.of("获取EAS科目余额数据完成。"), guide.getSuccessNotifications());
        assertTrue(guide.isEnable("btnnext"));
        ListView balances = (ListView) guide.getShownForms().get(guide.getShownForms().size() - 1);
        assertEquals("dmw_easbalancelist", balances.getBillFormId());
        assertEquals(1, balances.getBillList().getRows().size());

        guide.click("btnnext");
        guide.selectTab("guidecontent", "tabpageap1");
        // Moving to the check tab copies the book type number from the fetch step and defaults the
        // check currency to "*".
        assertEquals("BT", guide.getModel().getValue("booktypenumber"));
        assertEquals("*", guide.getModel().getValue("checkcurrencynumber"));

        // The org has no ledger book marked as end-initialized yet, so the check stops at a
        // confirm naming the org and starts no task.
        guide.invokeOperation("createcheckdata");
        FormView.Confirm notInitialized = guide.getConfirms().get(guide.getConfirms().size() - 1);
        assertEquals("createcheckdata", notInitialized.getCallBackId());
        assertTrue(notInitialized.getDetail().contains(org.getString("number")));
        assertEquals("", guide.getModel().getValue("taskid"));

        BalanceRun.record("gl_accountbook", "org", org, "isendinit", true);
        guide.invokeOperation("createcheckdata");
        String checkTask = (String) guide.getModel().getValue("taskid");
        assertEquals(TaskInfo.COMPLETED, ScheduleServiceHelper.awaitTask(checkTask, 30_000L).getStatus());
        // The field shows "*", yet the flow receives an empty string as checkCurrencyNumber, after
        // the list of org numbers.
        assertEquals(List.of(List.of(easOrg.getString("number")), ""), BalanceRun.lastStart(checkFlow).getArgs());
        guide.tickProgress("exec_progressbar");
        assertEquals("核对数据生成完成。", guide.getSuccessNotifications().get(1));
        assertEquals("dmw_checkdatalist",
                ((ListView) guide.getShownForms().get(guide.getShownForms().size() - 1)).getBillFormId());
    }

    @Test
    void movesARunningFetchToTheBackgroundAndReopensIt() {
        BalanceRun.easLink();
        String fetchFlow = BalanceRun.flow(BalanceRun.FETCH_FLOW_ID, "companyNumbers");
        // A "Running" outcome keeps the flow busy, so the task is still live when it is sent to
        // the background.
        IscFlowService.setOutcome(fetchFlow, "Running", "", null);
        FormView guide = BalanceRun.guide();
        // The main page is the guide's parent; it is where the guide reappears after the task is
        // clicked in the task client.
        FormView main = (FormView) guide.getParentView();
        fillFetch(guide, BalanceRun.record("bos_org", "number", BalanceRun.unique("EO"), "name", "eas org"));
        guide.invokeOperation("queryeasbalance");
        String fetchTask = (String) guide.getModel().getValue("balancetaskid");

        // Sending the task to the background asks for confirmation, and Yes closes the guide while
        // the task keeps running.
        guide.click("btnprebackgroud");
        guide.answerConfirm(MessageBoxResult.Yes);
        assertTrue(guide.isClosed());
        // Clicking the task reopens the guide on the main page. The task is then stopped so it
        // does not outlive the test.
        TaskClientProxy.click(fetchTask);
        ScheduleServiceHelper.stopTask(fetchTask);

        FormView reopened = main.getShownForm("dmw_balancecheckguide");
        assertEquals("BT", reopened.getModel().getValue("prebooktypenumber"));
        // The reopened guide restores the fetch fields and task id and shows the progress bar
        // again.
        assertEquals(fetchTask, reopened.getModel().getValue("balancetaskid"));
        assertTrue(reopened.isVisible("exec_balanceprogressbar"));
    }

    @Test
    void movesARunningCheckToTheBackgroundAndReopensIt() {
        BalanceRun.easLink();
        // This check flow declares only companyNumbers, so its recorded arguments hold just the
        // org number list.
        String checkFlow = BalanceRun.flow(BalanceRun.CHECK_FLOW_ID, "companyNumbers");
        IscFlowService.setOutcome(checkFlow, "Running", "", null);
        FormView guide = BalanceRun.guide();
        FormView main = (FormView) guide.getParentView();
        DynamicObject easOrg = BalanceRun.record("bos_org", "number", BalanceRun.unique("EO"), "name", "eas org");
        // The org field takes an array of primary keys; the other check fields are written
        // directly instead of through pickers.
        guide.getModel().setValue("easorg", new Object[]{easOrg.getPkValue()});
        for (String field : new String[]{"booktype", "periodtype", "startperiod", "endperiod"}) {
            guide.getModel().setValue(field + "number", "BT");
            guide.getModel().setValue(field + "name", "BT");
        }
        guide.getModel().setValue("checkcurrencyname", "CNY");
        guide.invokeOperation("createcheckdata");
        String checkTask = (String) guide.getModel().getValue("taskid");

        guide.click("btnbackgroud");
        guide.answerConfirm(MessageBoxResult.Yes);
        assertTrue(guide.isClosed());
        TaskClientProxy.click(checkTask);
        // Waits up to ten seconds for the flow start to be recorded, because stopping the task
        // earlier could leave no start to assert on.
        for (long end = System.currentTimeMillis() + 10_000L; BalanceRun.lastStart(checkFlow) == null
                && System.currentTimeMillis() < end; ) {
            Thread.onSpinWait();
        }
        ScheduleServiceHelper.stopTask(checkTask);
        ScheduleServiceHelper.awaitTask(checkTask, 30_000L);
        assertEquals(List.of(List.of(easOrg.getString("number"))), BalanceRun.lastStart(checkFlow).getArgs());

        FormView reopened = main.getShownForm("dmw_balancecheckguide");
        // The reopened guide returns to the check tab with the currency number filled from the
        // name set earlier.
        assertEquals("tabpageap1", reopened.getControl("guidecontent", Tab.class).getCurrentTab());
        assertEquals("CNY", reopened.getModel().getValue("checkcurrencynumber"));
        assertEquals(checkTask, reopened.getModel().getValue("taskid"));
        assertTrue(reopened.isVisible("exec_progressbar"));
    }

    /**
     * Fills the fetch fields directly, bypassing the pickers: each number and name field gets the
     * same text, and the org is set by its primary key.
     */
    private static void fillFetch(FormView guide, DynamicObject easOrg) {
        guide.getModel().setValue("preeasorg", new Object[]{easOrg.getPkValue()});
        for (String[] field : new String[][]{{"booktype", "BT"}, {"periodtype", "PT"}, {"localcurrency", "CNY"},
                {"startperiod", "202401"}, {"endperiod", "202401"}}) {
            guide.getModel().setValue("pre" + field[0] + "number", field[1]);
            guide.getModel().setValue("pre" + field[0] + "name", field[1]);
        }
    }

    /** Clicks the field, searches the picker for the text and picks the row of this key. */
    private static void pick(FormView guide, String field, String search, String key) {
        guide.click(field);
        ListView picker = (ListView) guide.getShownForm("bos_listf7");
        // The search applies the text to both the number and name columns in one filter entry.
        picker.filterSearch(List.of(Map.of("FieldName", List.of("number", "name"), "Value", List.of(search))));
        // For source rows the primary key is the "#"-joined key, so it has to match the row
        // exactly.
        picker.selectRowsByPk(key);
        picker.returnSelection();
    }
}
