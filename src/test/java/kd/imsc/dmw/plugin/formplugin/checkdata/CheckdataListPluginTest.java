/*
 * Checks the check operation on the guide's embedded check data list. A selected row is checked
 * again together with its dimension rows by a new check task that the guide then follows. The
 * operation needs the generate permission and an end-initialized ledger book for the row's org.
 * Otherwise it shows an error, or a confirm that opens the initial balance list.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The guide's list of check data: a row checked again (with its rows with dimensions) by a new
 * check task the guide follows, once the user may and the ledger's books of its org are initialized.
 */
class CheckdataListPluginTest {

    @Test
    void checksARowAgainWithItsDimensionRows() {
        // The flow declares three inputs, so its recorded arguments are the period, the currency
        // and the rows to check again, in that order.
        String flow = BalanceRun.flow(BalanceRun.CHECK_FLOW_ID, "fromPeriodNumber", "checkCurrencyNumber",
                "regainBillIdList");
        String task = BalanceRun.unique("T");
        DynamicObject org = BalanceRun.record("bos_org", "number", BalanceRun.unique("O"), "name", "org");
        // Status "2" marks the row as finished; main and dims share the task id but differ in
        // iscontainassgrp.
        DynamicObject main = BalanceRun.record("dmw_balancecheckdata", "taskid", task, "orgid", org,
                "easorgnumber", "E1", "checkcurrencynumber", "CNY", "periodnumber", "202403", "excutestatus", "2");
        DynamicObject dims = BalanceRun.record("dmw_balancecheckdata", "taskid", task, "orgid", org,
                "srcbillid", main.getPkValue(), "iscontainassgrp", true, "excutestatus", "2");
        FormView guide = BalanceRun.guide();
        ListView list = BalanceRun.list(guide, "dmw_checkdatalist", "taskIdList", task);
        // The list filtered by the task shows one row, because the dimension row sharing the task
        // id is not listed.
        assertEquals(1, list.getBillList().getRows().size());
        list.selectRowsByPk(main.getPkValue());

        PermissionServiceHelper.deny("dmw_balancecheckdata", "5+WI8JDBYZ4L");
        try {
            list.invokeOperation("guidecreatecheckdata");
        } finally {
            PermissionServiceHelper.grant("dmw_balancecheckdata", "5+WI8JDBYZ4L");
        }
        // While the permission is denied, the operation shows this error and starts no task.
        assertEquals(List.of("无“EAS科目余额核对数据”的“生成核对数据”权限，请联系管理员。"), list.getErrorNotifications());

        list.invokeOperation("guidecreatecheckdata");
        // Without an initialized ledger book the confirm names the org. Yes opens the initial
        // balance list, and the guide gets no task id.
        assertTrue(list.getConfirms().get(0).getDetail().contains(org.getString("number")));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("gl_initbalance", ((ListView) list.getShownForms().get(0)).getBillFormId());
        assertEquals("", guide.getModel().getValue("taskid"));

        BalanceRun.record("gl_accountbook", "org", org, "isendinit", true);
        list.invokeOperation("guidecreatecheckdata");
        ScheduleServiceHelper.awaitTask((String) guide.getModel().getValue("taskid"), 30_000L);
        List<?> args = (List<?>) BalanceRun.lastStart(flow).getArgs();
        assertEquals(List.of("202403", "CNY"), args.subList(0, 2));
        List<Object> checked = new ArrayList<>();
        ((List<?>) args.get(2)).forEach(m -> checked.add(((Map<?, ?>) m).get("id")));
        assertEquals(List.of(main.getPkValue().toString(), dims.getPkValue().toString()), checked);
        assertTrue(guide.isVisible("exec_progressbar"));
    }
}
