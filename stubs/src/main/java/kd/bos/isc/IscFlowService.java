package kd.bos.isc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the integration service's service flows ("isc", "iscb", "IscFlowService"). A flow
 * here runs nothing: {@link #start} and {@link #start2} record the start ({@link #getStarts}) and
 * write an {@code isc_sf_proc_inst} row (flow_number, params_tag) already ended in the flow's
 * outcome, and return its id; {@link #getState} answers {@code {state, output}} from that row.
 * By default a flow ends "Complete" with an empty output; a test sets a flow's outcome with
 * {@link #setOutcome}: a state ("Complete", "Failed", "Terminated", or "Running" for an instance
 * that runs until terminated), a message and the output map.
 * A "Failed" or "Terminated" instance also gets an {@code isc_sf_proc_log} row of type "ERROR" or
 * "CONTROL" whose content and content_tag are the message. {@link #execute} runs a flow at once:
 * it answers the outcome's output, or throws {@link IscBizException} with the message when the
 * outcome is "Failed". {@link #terminate} ends a running instance ("Terminated", with a "CONTROL"
 * log row) and answers true; an instance that has ended answers false.
 */
public class IscFlowService {
    private static final Map<String, Object[]> OUTCOMES = new ConcurrentHashMap<>();
    private static final List<IscStart> STARTS = new CopyOnWriteArrayList<>();

    /** Sets the state, message and output the flow's next instances end with. */
    public static void setOutcome(String flowNumber, String state, String message, Map<String, Object> output) {
        OUTCOMES.put(flowNumber, new Object[]{state, message, output});
    }

    /** The flow instances started (and flows executed, id 0) so far, oldest first. */
    public static List<IscStart> getStarts() {
        return new ArrayList<>(STARTS);
    }

    public Long start(String flowNumber, List<Object> args) {
        return newInstance(flowNumber, args);
    }

    public Long start2(String flowNumber, Map<String, Object> params) {
        return newInstance(flowNumber, params);
    }

    public Map<String, Object> getState(Long instanceId) {
        DynamicObject instance = BusinessDataServiceHelper.loadSingle(instanceId, "isc_sf_proc_inst");
        Map<String, Object> result = new HashMap<>();
        result.put("state", instance.getString("state"));
        result.put("output", JSON.parseObject(instance.getString("output_tag")));
        return result;
    }

    public Boolean terminate(Long instanceId) {
        DynamicObject instance = BusinessDataServiceHelper.loadSingle(instanceId, "isc_sf_proc_inst");
        String state = instance.getString("state");
        if (!"Created".equals(state) && !"Waiting".equals(state) && !"Running".equals(state)) {
            return false;
        }
        instance.set("state", "Terminated");
        SaveServiceHelper.save(new DynamicObject[]{instance});
        log(instanceId, "CONTROL", "terminated");
        return true;
    }

    public Map<String, Object> execute(String flowNumber, List<Object> args) {
        Object[] outcome = outcome(flowNumber);
        STARTS.add(new IscStart(0L, flowNumber, args));
        if ("Failed".equals(outcome[0])) {
            throw new IscBizException((String) outcome[1]);
        }
        return new HashMap<>(output(outcome));
    }

    private static Long newInstance(String flowNumber, Object args) {
        Object[] outcome = outcome(flowNumber);
        long id = DB.genLongId("t_isc_sf_proc_inst");
        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        instance.set("id", id);
        instance.set("number", "SFI-" + id);
        instance.set("flow_number", flowNumber);
        instance.set("state", outcome[0]);
        instance.set("params_tag", JSON.toJSONString(args));
        instance.set("output_tag", JSON.toJSONString(output(outcome)));
        instance.set("created_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{instance});
        if ("Failed".equals(outcome[0]) || "Terminated".equals(outcome[0])) {
            log(id, "Failed".equals(outcome[0]) ? "ERROR" : "CONTROL", (String) outcome[1]);
        }
        STARTS.add(new IscStart(id, flowNumber, args));
        return id;
    }

    private static void log(long instanceId, String type, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
        log.set("proc_inst", instanceId);
        log.set("type", type);
        log.set("content", message);
        log.set("content_tag", message);
        log.set("created_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static Object[] outcome(String flowNumber) {
        return OUTCOMES.getOrDefault(flowNumber, new Object[]{"Complete", "", null});
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> output(Object[] outcome) {
        return outcome[2] == null ? new HashMap<>() : (Map<String, Object>) outcome[2];
    }
}
