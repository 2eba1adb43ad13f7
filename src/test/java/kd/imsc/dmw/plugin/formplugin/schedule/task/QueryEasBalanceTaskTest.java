/*
 * Runs the balance fetch task against a flow registered under BalanceRun.FETCH_FLOW_ID. It checks
 * the arguments the task passed to the flow and what the task left in its custom data. params()
 * builds the guide values, and run() dispatches the task and waits for it. state() reads the
 * instance state the integration service stored for a start.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.IscFlowService;
import kd.bos.isc.IscStart;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun;

/**
 * The source balance fetch: the preset flow starts with the guide's values in the order of its
 * input variables, and a failed or stopped flow comes back as the task's errormsg.
 */
class QueryEasBalanceTaskTest {

    @Test
    void startsTheFetchFlowWithTheGuideValues() {
        DynamicObject link = BalanceRun.easLink();
        // These are the flow's input variables in order; the task must supply its arguments in the
        // same order, and the assertion below checks them position by position.
        String flow = BalanceRun.flow(BalanceRun.FETCH_FLOW_ID, "companyNumbers", "bookTypeNumber",
                "periodTypeNumber", "fromPeriodNumber", "toPeriodNumber", "currencyLocalNumber", "taskid", "isRegain",
                "regainPeriodList", "dbLinkId", "other");

        TaskInfo task = run(params());

        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        // Each guide value lands in its variable's slot: orgNumberList goes to companyNumbers,
        // balancetaskid to taskid, and dbLinkId comes from the link. The last slot, which has no
        // guide value, is expected as d_other.
        assertEquals(Arrays.asList(List.of("E1"), "BT", "PT", "202401", "202402", "CNY", "T9", false, List.of(),
                link.getPkValue(), "d_other"), BalanceRun.lastStart(flow).getArgs());
        // A successful flow leaves the custom data empty, with no errormsg key at all.
        assertTrue(ScheduleHelper.getTaskCustomData(task).isEmpty());
    }

    @Test
    void reportsAFailedOrStoppedFlow() throws InterruptedException {
        BalanceRun.easLink();
        String flow = BalanceRun.flow(BalanceRun.FETCH_FLOW_ID, "taskid");
        // Makes the flow end Failed with this message, which the task must copy into errormsg.
        IscFlowService.setOutcome(flow, "Failed", "source down", null);

        assertEquals("source down", ScheduleHelper.getTaskCustomData(run(params())).get("errormsg"));

        // From here the flow stays Running, so the task keeps waiting until it is stopped.
        IscFlowService.setOutcome(flow, "Running", "", null);
        String taskId = ScheduleServiceHelper.dispatch(ScheduleHelper.getJobInfo("fetch",
                QueryEasBalanceTask.class.getName(), "dmw", params()));
        // Polls every 50 ms until a start exists and its instance reads Running, so the stop lands
        // while the flow is active.
        while (BalanceRun.lastStart(flow) == null || !"Running".equals(state(BalanceRun.lastStart(flow)))) {
            Thread.sleep(50);
        }
        ScheduleServiceHelper.stopTask(taskId);
        TaskInfo task = ScheduleServiceHelper.awaitTask(taskId, 30_000L);

        // A stop ends the task, reports the stop message as errormsg, and terminates the flow
        // instance the task started.
        assertTrue(task.isTaskEnd());
        assertEquals("已终止", ScheduleHelper.getTaskCustomData(task).get("errormsg"));
        assertEquals("Terminated", state(BalanceRun.lastStart(flow)));
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgNumberList", List.of("E1"));
        params.put("prebooktypenumber", "BT");
        params.put("preperiodtypenumber", "PT");
        params.put("prestartperiodnumber", "202401");
        params.put("preendperiodnumber", "202402");
        params.put("prelocalcurrencynumber", "CNY");
        params.put("balancetaskid", "T9");
        params.put("isRegain", false);
        // An empty mutable list: with isRegain false there are no periods to regain, and the flow
        // receives an empty list.
        params.put("regainPeriodList", new ArrayList<>());
        return params;
    }

    /**
     * Waits at most 30 seconds for the dispatched task.
     */
    private static TaskInfo run(Map<String, Object> params) {
        return ScheduleServiceHelper.awaitTask(ScheduleServiceHelper.dispatch(ScheduleHelper.getJobInfo("fetch",
                QueryEasBalanceTask.class.getName(), "dmw", params)), 30_000L);
    }

    /**
     * Reads the state field of the process instance stored under the start's id.
     */
    private static String state(IscStart start) {
        return BusinessDataServiceHelper.loadSingle(start.getId(), "isc_sf_proc_inst").getString("state");
    }
}
