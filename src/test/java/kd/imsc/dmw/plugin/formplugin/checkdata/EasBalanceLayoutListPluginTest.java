/*
 * Checks the list of fetched balances shown inside the balance guide, with BalanceRun seeding
 * dmw_easbalance rows under a task id and opening the guide and the list filtered on that id. The
 * first test shows which rows the list keeps and that only a finished row offers a second fetch:
 * the running row is refused with a tip, and the finished row starts a new task that the guide
 * tracks. The second test denies the export and query permissions, expects both actions refused,
 * then grants the permissions back and expects them to succeed.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The guide's list of fetched balances: the rows of the fetch task, the fetch again of finished
 * rows (a new task the guide follows), and the permissions of its operations and of viewing a row.
 */
class EasBalanceLayoutListPluginTest {

    @Test
    void fetchesFinishedRowsAgain() {
        BalanceRun.easLink();
        String flow = BalanceRun.flow(BalanceRun.FETCH_FLOW_ID, "fromPeriodNumber", "isRegain", "regainPeriodList");
        // A fresh task id keeps rows that other runs saved out of the filtered list.
        String task = BalanceRun.unique("T");
        // Status "2" marks a finished row and "1" a running one, as the visibility checks below
        // show.
        DynamicObject done = BalanceRun.record("dmw_easbalance", "taskid", task, "easorgnumber", "E1",
                "periodnumber", "202403", "excutestatus", "2");
        DynamicObject running = BalanceRun.record("dmw_easbalance", "taskid", task, "excutestatus", "1");
        // A third finished row with iscontainassgrp set; the row count of two shows that the list
        // leaves it out.
        BalanceRun.record("dmw_easbalance", "taskid", task, "excutestatus", "2", "iscontainassgrp", true);
        FormView guide = BalanceRun.guide();
        ListView list = BalanceRun.list(guide, "dmw_easbalancelist", "balancetaskIdList1", task);

        assertEquals(2, list.getBillList().getRows().size());
        // The fetch-again entry of the operation column is hidden for the running row and shown
        // for the finished one.
        assertFalse(regainItem(list, running).isVisible());
        assertTrue(regainItem(list, done).isVisible());
        // Running the fetch on the running row is refused with a tip, and no task is started.
        list.selectRowsByPk(running.getPkValue());
        list.invokeOperation("queryeasbalance");
        assertEquals(List.of("EAS科目余额数据的获取状态为进行中或未开始，不能重新获取。"), list.getTipNotifications());

        list.selectRowsByPk(done.getPkValue());
        // The guide's fetch writes the new task's id into balancetaskid; the test waits up to 30
        // seconds for that task before reading what the flow was started with.
        list.invokeOperation("guidequeryeasbalance");
        String regainTask = (String) guide.getModel().getValue("balancetaskid");
        ScheduleServiceHelper.awaitTask(regainTask, 30_000L);
        // The arguments follow the names given at registration: the row's period as
        // fromPeriodNumber, true for isRegain, and a one-element list of that period for
        // regainPeriodList.
        assertEquals(List.of("202403", true, List.of("202403")), BalanceRun.lastStart(flow).getArgs());
        assertTrue(guide.isVisible("exec_balanceprogressbar"));
    }

    @Test
    void checksPermissionsOfItsOperationsAndOfViewing() {
        String task = BalanceRun.unique("T");
        DynamicObject org = BalanceRun.record("bos_org", "number", BalanceRun.unique("O"), "name", "org");
        BalanceRun.record("dmw_easbalance", "taskid", task, "orgid", org, "excutestatus", "2");
        ListView list = BalanceRun.list(BalanceRun.guide(), "dmw_easbalancelist", "balancetaskIdList1", task);

        // The finally block grants both permissions back even if an action throws, so later tests
        // are not left without them.
        PermissionServiceHelper.deny("dmw_balancecheckdata", "4730fc9f000004ae");
        PermissionServiceHelper.deny("dmw_easbalance", "47150e89000000ac");
        try {
            list.invokeOperation("guideexportlist_expt");
            list.billListHyperLinkClick("billno", 0);
        } finally {
            PermissionServiceHelper.grant("dmw_balancecheckdata", "4730fc9f000004ae");
            PermissionServiceHelper.grant("dmw_easbalance", "47150e89000000ac");
        }
        // The errors come in call order: the export refusal first, then the refused view of the
        // row.
        assertEquals(List.of("无“EAS科目余额核对数据”的“导出”权限，请联系管理员。", "无“EAS科目余额”的“查询”权限，请联系管理员。"),
                list.getErrorNotifications());
        assertTrue(list.getDownloads().isEmpty());
        assertNull(list.getShownForm("dmw_easbalancelist"));

        // With permissions restored, the same two calls give one download and open the row's form,
        // loaded with the row's org.
        list.invokeOperation("guideexportlist_expt");
        list.billListHyperLinkClick("billno", 0);
        assertEquals(1, list.getDownloads().size());
        assertEquals(org.getPkValue(), list.getShownForm("dmw_easbalancelist").getModel().getDataEntity()
                .getDynamicObject("orgid").getPkValue());
    }

    /**
     * Finds the row's index in the bill list and returns the first item of listoperationcolumnap
     * for that row, which the test treats as the fetch-again entry.
     */
    private static OperationColItem regainItem(ListView list, DynamicObject row) {
        return list.getBillList().getOperationColItems("listoperationcolumnap",
                list.getBillList().indexOf(row.getPkValue())).get(0);
    }
}
