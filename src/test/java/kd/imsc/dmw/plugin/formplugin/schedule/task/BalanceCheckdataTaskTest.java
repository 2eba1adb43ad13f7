/*
 * Runs BalanceCheckdataTask through the scheduler and checks two things: the arguments the preset
 * check flow is started with, and how a terminated flow is reported back. The test fills the job
 * parameters under the guide's keys and dispatches them twice through run. Between the two runs it
 * reads the flow's last start and then sets the flow's outcome.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.isc.IscFlowService;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun;

/**
 * The check data task: the preset flow starts with the guide's values in the order of its input
 * variables ("*", all currencies, passed as none), and a terminated flow comes back as errormsg.
 */
class BalanceCheckdataTaskTest {

    @Test
    void startsTheCheckFlowAndReportsItsEnd() {
        // Registers the check flow with its input variable names in order, so the start arguments
        // asserted below line up with these names one by one. No parameter feeds other, and the
        // expected last argument for it is d_other.
        String flow = BalanceRun.flow(BalanceRun.CHECK_FLOW_ID, "companyNumbers", "bookTypeNumber",
                "periodTypeNumber", "fromPeriodNumber", "toPeriodNumber", "checkCurrencyNumber", "taskid",
                "regainBillIdList", "currencyLocalNumber", "other");
        Map<String, Object> params = new HashMap<>();
        params.put("orgNumberList", List.of("E1"));
        params.put("booktypenumber", "BT");
        params.put("periodtypenumber", "PT");
        params.put("startperiodnumber", "202401");
        params.put("endperiodnumber", "202402");
        // The value * asks for all currencies; the expected arguments show it passed on as an
        // empty string in the sixth place.
        params.put("checkcurrencynumber", "*");
        params.put("taskid", "T7");
        params.put("regainBillIdList", List.of());
        params.put("prelocalcurrencynumber", "CNY");

        TaskInfo task = run(params);

        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // Arrays.asList is used because the expected list holds lists and strings together, in the
        // order of the flow's variables.
        assertEquals(Arrays.asList(List.of("E1"), "BT", "PT", "202401", "202402", "", "T7", List.of(), "CNY",
                "d_other"), BalanceRun.lastStart(flow).getArgs());

        // Makes the flow end as Terminated with this message, so the second run must put the
        // message under errormsg in the task's custom data.
        IscFlowService.setOutcome(flow, "Terminated", "stopped by admin", null);
        assertEquals("stopped by admin", ScheduleHelper.getTaskCustomData(run(params)).get("errormsg"));
    }

    /**
     * Dispatches a check job for BalanceCheckdataTask with the given parameters and waits up to 30
     * seconds for it to end.
     */
    private static TaskInfo run(Map<String, Object> params) {
        return ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(ScheduleHelper.getJobInfo("check",
                BalanceCheckdataTask.class.getName(), "dmw", params)), 30_000L);
    }
}
