/*
 * Starts an integration-cloud data copy that saves rows into the mid table for a data check, then
 * waits for it to finish and records any failure on the shared DataCheckContext. doSaveMidTable
 * looks up the check scheme's checkbasisid and loads the isc_data_copy_trigger with that id. It
 * builds the call parameters from the trigger's entry rows and page filters, then invokes the copy
 * service. On success it maps the returned execution number to an instance id, polls it with
 * wait2End, and builds error text with getDataExecLog. Most failures end up as the context's error
 * message; a missing trigger and a fifth interrupt throw DmwBizException.
 */
package kd.imsc.dmw.engine.eas.action.impl.dataCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @Description iscloud数据归集执行方案
 */
public class DataCheckDoSaveMidTable {

    private static final Log logger = LogFactory.getLog(DataCheckDoSaveMidTable.class);
    /**
     * Execution state codes matched in wait2End; any state not matched there, such as R, keeps the
     * loop polling.
     */
    public static final String CREATED = "C";
    public static final String RUNING = "R";
    public static final String SUCCESS = "S";
    public static final String FAILED = "F";
    public static final String CANCELED = "X";
    public static final String PART_SUCCESS = "P";

    private DataCheckContext context;

    public DataCheckDoSaveMidTable(DataCheckContext context) {
        this.context = context;
    }

    public void doSaveMidTable() {
        Map<String, Object> schemeParam = new HashMap<>(8);
        QFilter schemeFilter = new QFilter("id", "=", context.getCheckSchemeId());
        DynamicObject checkScheme = QueryServiceHelperUtils.queryOne("dmw_datacheck_scheme", "checkbasisid", schemeFilter.toArray());
        // checkbasisid is used directly as the id of the integration trigger loaded below.
        Long schemeId = checkScheme.getLong("checkbasisid");

        QFilter copyFilter = new QFilter("id", "=", schemeId);
        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", copyFilter.toArray());
        if (iscDataCopy == null) {
            String msg = String.format(ResManager.loadKDString("未找到对应集成方案：%s。", "IscDataCopyTriggerCaller_4", "imsc-dmw-platform"), schemeId);
            throw new DmwBizException(msg);
        }

        DynamicObjectCollection params = iscDataCopy.getDynamicObjectCollection("params_entryentity");
        // Each scheme parameter starts from its stored value; isSaveMid is then forced to "1", and
        // version becomes the current trace id, which is also put on the context as the version.
        for (DynamicObject param : params) {
            String name = param.getString("params_name");
            String value = param.getString("params_value");
            schemeParam.put(name, value);
            if (name.equals("isSaveMid")) {
                schemeParam.put(name, "1");
            }
            if (name.equals("version")) {
                String traceId = RequestContext.get().getTraceId();
                schemeParam.put(name, traceId);
                context.setVersion(traceId);
            }
            //还需要将页面的参数传过来
            Map<String, Object> filterParams = context.getFilterParams();
            // Page filter values override scheme values, including the save flag forced above but
            // not the version. This
            // happens only when the value is non-empty and only for names the scheme already
            // lists; other filter keys are never sent.
            for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
                if (name.equals(entry.getKey()) && !name.equals("version") && StringUtil.isNotEmpty(entry.getValue())) {
                    schemeParam.put(name, entry.getValue());
                }
            }
        }
        String result_status="";
        // The copy service gets the trigger number, the built parameters and a null third
        // argument; its result map is read for success, execution_number and msg.
        Map<String, Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                "execute", new Object[]{iscDataCopy.getString("number"), schemeParam, null});
        Boolean success = null;
        if (invokeResult != null) {
            success = (Boolean) invokeResult.get("success");
        }

        // A null flag, whether from a null result or a missing key, is treated as a failed service
        // call and the raw result map is put in the text; an explicit false uses the service's own
        // msg.
        if (success != null) {
            if (success) {

                String executionNumber = (String) invokeResult.get("execution_number");
                Long instanceId= setInstanceId(executionNumber);
                Tuple<String, String> result = wait2End(instanceId);
                result_status = result.item1;
                String realMsg = getDataExecLog(result_status, result.item2,instanceId);
                // Only D (failed, cancelled or call error) and E (partial success) set the error
                // message; C leaves it as it was.
                if ("D".equals(result_status)||"E".equals(result_status)) {
                    context.setErrorMsg(realMsg);
                }

            }else {
                String msg = (String)invokeResult.get("msg");
                context.setErrorMsg(msg);
            }
        } else {
            String key = StringUtil.addPeriodIfMissing(String.format(ResManager.loadKDString("集成云启动方案微服务调用失败：%s", "IscDataCopyTriggerCaller_0", "imsc-dmw-platform"), invokeResult));
            context.setErrorMsg(key);
        }
    }

    /**
     * Resolves the execution number to the execution's primary key and takes the first key found.
     */
    private Long setInstanceId(String executionNumber) {
        QFilter[] qFilters = {new QFilter("number", "=", executionNumber)};
        List<Object> executionIds = QueryServiceHelperUtils.queryPrimaryKeys("isc_data_copy_execution",
                qFilters, null, -1);
        return (Long) executionIds.get(0);
    }

    /**
     * 轮询集成云执行状态，直到执行结束
     */
    public Tuple<String, String> wait2End(Long instanceId) {
        // The value is in milliseconds: 500, 650, 845, 1098, 1427, 1855, 2411, 3134, 4074, 5296,
        // then 5000 on every later round.
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        // The count before incrementing is compared with 3, so interrupts one to four are logged
        // and polling goes on, and the fifth throws.
        byte interruptedCount = 0;

        while (true) {
            Map<String, Object> execution = null;
            try {
                execution = doCallIscService(instanceId);
            } catch (Exception e) {
                logger.error("调用集成云请求失败:", e);
                // Any exception from the state query ends polling at once with D and that
                // exception's message.
                return new Tuple("D", e.getMessage());
            }

            String state = (String) execution.get("state");
            if (CREATED.equals(state)) {
                // A task still in state C five minutes (300000 ms) after polling began is reported
                // as D; the timer is not reset while it stays in that state.
                if (System.currentTimeMillis() - startTime > 5 * 60 * 1000L) {
                    String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                            "IscDataCopyTriggerCaller_1", "imsc-dmw-platform"), instanceId);
                    return new Tuple("D", message);
                }
            } else if (CANCELED.equals(state) || FAILED.equals(state)) {
                String errorMsg = (String) execution.get("remark");
                return new Tuple("D", errorMsg);
            } else if (PART_SUCCESS.equals(state)) {
                // P maps to E and S maps to C, both with an empty message; getDataExecLog adds log
                // text for E.
                return new Tuple("E", "");
            } else if (SUCCESS.equals(state)) {
                return new Tuple("C", "");
            }

            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                logger.error("任务终止InterruptedException", e);
                byte previousCount = interruptedCount;
                ++interruptedCount;
                if (previousCount > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s", "IscDataCopyTriggerCaller_2", "imsc-dmw-platform");
                    throw new DmwBizException(StringUtil.addPeriodIfMissing(String.format(message, instanceId, e.getMessage())));
                }
            }

            // 等待时间按1.3倍逐步增长，达到上限后固定为5000ms
            sleepSecond = this.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }

    private Map<String, Object> doCallIscService(Long instanceId) {
        Map<String, Object> execution = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                "getExecutionStateById", new Object[]{instanceId});
        return execution;
    }

    /**
     * Grows the delay by 1.3 with integer truncation until it reaches the cap; the step that
     * crosses the cap can overshoot it, for example 4074 becomes 5296, and only the next call
     * returns maxSecond.
     */
    public int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        return beginSecond >= maxSecond ? maxSecond : beginSecond * 13 / 10;
    }


    /**
     * For D or E, appends up to five of the newest failed (state F) log messages of this
     * execution, each followed by a newline, then a fixed error sentence. Other statuses return
     * the incoming message, with null turned into an empty string.
     */
    private String getDataExecLog(String result_status, String msg, Long instanceId) {
        msg = msg == null ? "" : msg;
        StringBuilder msgBuilder = new StringBuilder(msg);
        if ("D".equals(result_status)||"E".equals(result_status)) {
            QFilter filter = new QFilter("data_copy_execution", "=", instanceId);
            filter.and("state", "=", "F");
            DynamicObjectCollection iscLogObjs = QueryServiceHelperUtils.query("isc_data_copy_exec_log", "message", filter.toArray(),"created_time desc", 5);
            for (DynamicObject iscLogObj : iscLogObjs) {
                String tempMsg = iscLogObj.getString("message");
                msgBuilder.append(tempMsg).append('\n');
            }
            msgBuilder.append(ResManager.loadKDString("执行集成资源错误。", "DataCheckDoSaveMidTable_0", "imsc-dmw-platform"));
        }
        return msgBuilder.toString();
    }
}
