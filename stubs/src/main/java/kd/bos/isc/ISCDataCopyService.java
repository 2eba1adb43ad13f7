package kd.bos.isc;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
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
 * Stand-in for the integration service's data-copy service ("isc", "iscb", "ISCDataCopyService").
 * <ul>
 * <li>{@link #executeQuerySQL} and {@link #testConnection} work for real on the source database of
 * the link named by its number ({@link SourceDatabase}); {@link #deployConnection} succeeds when
 * that database opens.</li>
 * <li>{@link #execute} copies no data: it records the start ({@link #getStarts}), writes an
 * {@code isc_data_copy_execution} row (number, trigger_number, params_tag) already ended in the
 * scheme's outcome, by default "S" (success), and answers {@code {success, execution_number}}.
 * A test sets a scheme's outcome with {@link #setOutcome}: "F" (failed) or "P" (part failed) also
 * write an {@code isc_data_copy_exec_log} row with state "F" and the remark as message; "R"
 * (running) runs until cancelled, when it turns "X".
 * {@link #getExecutionStateById} answers {@code {state, remark}} from that row;
 * {@link #cancelExecution} answers {@code {success, message}}.</li>
 * <li>{@link #findMappingValue} answers {@code {success, data}} from the value mappings a test set
 * with {@link #setMappingValue} (data null when none).</li>
 * </ul>
 */
public class ISCDataCopyService {
    private static final Map<String, String[]> OUTCOMES = new ConcurrentHashMap<>();
    private static final Map<String, String> MAPPINGS = new ConcurrentHashMap<>();
    private static final List<IscStart> STARTS = new CopyOnWriteArrayList<>();

    /** Sets the state ("S", "F", "P", "X") and remark the scheme's next executions end in. */
    public static void setOutcome(String triggerNumber, String state, String remark) {
        OUTCOMES.put(triggerNumber, new String[]{state, remark});
    }

    /** Maps a source value to a target value in the value mapping of the number. */
    public static void setMappingValue(String mappingNumber, String sourceValue, String targetValue) {
        MAPPINGS.put(mappingNumber + "/" + sourceValue, targetValue);
    }

    /** The executions started so far, oldest first. */
    public static List<IscStart> getStarts() {
        return new ArrayList<>(STARTS);
    }

    public List<Map<String, Object>> executeQuerySQL(String linkNumber, String sql, List<Object> params,
            Map<String, Object> options, long limit) {
        try {
            return SourceDatabase.query(linkNumber, sql, params, limit);
        } catch (java.sql.SQLException e) {
            throw new IscBizException(e.getMessage());
        }
    }

    public Map<String, Object> testConnection(String linkNumber) {
        Map<String, Object> result = new HashMap<>();
        try (Connection conn = SourceDatabase.connect(linkNumber)) {
            result.put("success", conn.isValid(5));
        } catch (java.sql.SQLException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    public Map<String, Object> deployConnection(Map<String, Object> request) {
        return testConnection((String) request.get("number"));
    }

    public Map<String, Object> execute(String triggerNumber, Map<String, Object> params, Object options) {
        String[] outcome = OUTCOMES.getOrDefault(triggerNumber, new String[]{"S", ""});
        long id = DB.genLongId("t_isc_data_copy_execution");
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        execution.set("id", id);
        execution.set("number", "DCE-" + id);
        execution.set("trigger_number", triggerNumber);
        execution.set("state", outcome[0]);
        execution.set("remark", outcome[1]);
        execution.set("total_count", 0);
        execution.set("success_count", 0);
        execution.set("failed_count", 0);
        execution.set("ignored_count", 0);
        execution.set("params_tag", JSON.toJSONString(params));
        execution.set("created_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{execution});
        if ("F".equals(outcome[0]) || "P".equals(outcome[0])) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
            log.set("data_copy_execution", id);
            log.set("state", "F");
            log.set("message", outcome[1]);
            log.set("created_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
        STARTS.add(new IscStart(id, triggerNumber, params));
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("execution_number", "DCE-" + id);
        return result;
    }

    public Map<String, Object> getExecutionStateById(Long executionId) {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
        Map<String, Object> result = new HashMap<>();
        result.put("state", execution.getString("state"));
        result.put("remark", execution.getString("remark"));
        return result;
    }

    public Map<String, Object> cancelExecution(Long executionId) {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
        Map<String, Object> result = new HashMap<>();
        String state = execution.getString("state");
        boolean running = "C".equals(state) || "R".equals(state);
        if (running) {
            execution.set("state", "X");
            SaveServiceHelper.save(new DynamicObject[]{execution});
        } else {
            result.put("message", "The execution has already ended: " + state);
        }
        result.put("success", running);
        return result;
    }

    public Map<String, Object> findMappingValue(String mappingNumber, String sourceValue, int direction) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", MAPPINGS.get(mappingNumber + "/" + sourceValue));
        return result;
    }
}
