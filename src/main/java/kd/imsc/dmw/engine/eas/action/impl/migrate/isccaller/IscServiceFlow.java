/*
 * Runs one integration service flow on the isc service and records its outcome for a migration
 * entry. iscFlowDeal builds the flow's input map from the scheme's variables, marks the task "B",
 * starts the flow remotely, stores the returned instance ID and hands over to wait2End. wait2End
 * polls the instance state until it ends, stalls or is terminated, and returns a (status, message)
 * pair. A "C" result carries a JSON map whose migratestatus and errormessage replace the pair
 * before updateExcutionStatus writes it. checkTerminate runs before the start and on every poll,
 * and asks the service to stop the instance once the context is terminated.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.helper.MigrateActionHelper;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 调用服务流程
 *
 */
public class IscServiceFlow extends AbstractIscScheme {
    private static final Log logger = LogFactory.getLog(IscServiceFlow.class);

    protected IscServiceFlow(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(executeType, schemeType, config, context);

    }


    @Override
    public String doExcute() {
        logger.info("调用服务流程IscServiceFlow");
        // Stays "D" when iscFlowDeal throws, because the assignment never completes, so any
        // exception is recorded as a failure carrying the exception message.
        String resultStatus = "D";
        // 集成任务初始化为D-执行失败
        try {
            resultStatus = iscFlowDeal();
        } catch (Exception e) {
            logger.error("调用集成服务失败:状态为:" + resultStatus, e);
            updateExcutionStatus(resultStatus, e.getMessage());
        }
        return resultStatus;
    }

    private String iscFlowDeal() {

        // Termination is checked before any remote call, so a terminated context never starts a
        // flow instance.
        if (checkTerminate()) {
            updateExcutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
            return "D";
        }

        Map<String, Object> schemeParam = new LinkedHashMap<>(8);
        Set<String> easBosTypes = getAllEASBosTypes();
        DynamicObjectCollection params = this.config.getObj().getDynamicObjectCollection("variables");
        for (DynamicObject param : params) {
            if (param.getBoolean("is_input_param")) {
                String name = param.getString("var_name");
                String value = param.getString("default_value");
                // Every input variable first gets its configured default_value. The branches below
                // then replace it for four known names; for example, migobjnumber with default "x"
                // ends up as the getMigNumber() value.
                schemeParam.put(name, value);
                if ("easbostypes".equals(name)) {
                    schemeParam.put(name, easBosTypes);
                } else if ("migobjnumber".equals(name)) {
                    // 获取迁移对象
                    String migNumber = getMigNumber();
                    schemeParam.put(name, migNumber);
                } else if ("isIgnoreExistData".equals(name)) {
                    // The flag is sent as 1 or 0 rather than as a boolean.
                    schemeParam.put(name, this.config.isIgnoreExistData() ? 1 : 0);
                } else if ("invalidatastatus".equals(name)) {
                    schemeParam.put(name, this.config.getInvalidatastatus());
                }
            }
        }

        // 设置参数
        MigrateActionHelper.setMigrateParam(context, config, schemeParam);

        //调用前更新状态为B-执行中
        updateExcutionStatus("B", "");
        String resultStatus = "D";
        Object invokeResult = null;
        // start2 takes the scheme number and the parameter map. A non-null return is treated as
        // the new instance ID; a null return means the start failed.
        invokeResult = DispatchServiceHelper
                .invokeBizService("isc", "iscb", "IscFlowService", "start2", new Object[]{this.config.getSchemeNumber(), schemeParam});

        if (invokeResult != null) {
            // A return that is not a Long throws ClassCastException here, which doExcute turns
            // into status "D".
            this.instanceId = (Long) invokeResult;
            // 更新流程实例ID
            updateExcutionId();

            Tuple<String, String> result = this.wait2End();
            resultStatus = result.item1;
            String msg = result.item2;
            // Only the "C" tuple carries JSON in item2, so only then is it parsed. The task status
            // becomes the derived migratestatus ("C", "D" or "E") instead of "C".
            if ("C".equals(resultStatus)) {
                Map<String, String> triggerResulMap = JSONObject.parseObject(result.item2, Map.class);
                msg = triggerResulMap.get("errormessage");
                resultStatus = triggerResulMap.get("migratestatus");
            }
            updateExcutionStatus(resultStatus, msg);
        } else {
            updateExcutionStatus(resultStatus, ResManager.loadKDString("集成云服务流程远程调用失败，请稍后重试或手工启动服务流程。",
                    "IscFlowCaller_1", "imsc-dmw-platform", new Object[0]));
        }

        return resultStatus;
    }

    @Override
    public Tuple<String, String> wait2End() {
        // 流程的返回是一个自定义状态 错误消息
        int interruptedCount = 0;
        // Starts at 500 ms; each later wait is recomputed by getDynamicSleepSecond, with 5000
        // passed as the second argument.
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        // The loop ends when checkTerminate reports termination, and that call also sends the
        // terminate request for the running instance.
        while (!checkTerminate()) {
            Map<String, Object> execution = doIscService();
            String state = (String) execution.get("state");
            // 创建或等待状态持续过久则视为失败
            if (IscFlowStatus.CREATED.equals(state) || IscFlowStatus.WAITING.equals(state)) {
                // 300000 ms is five minutes measured from the first poll. This limit applies only
                // while the instance is Created or Waiting; a Running instance is polled with no
                // time limit.
                if (System.currentTimeMillis() - startTime > 300000) {
                    String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                            "IscFlowCaller_2", "imsc-dmw-platform", new Object[0]), this.instanceId);
                    return new Tuple<>("D", message);
                }
            } else if (IscFlowStatus.TERMINATED.equals(state)) {
                String errorMsg = ResManager.loadKDString("流程实例已被终止", "IscFlowCaller_3", "imsc-dmw-platform", new Object[0]);
                // Reads the newest CONTROL log entry for this instance (sorted by created_time
                // descending, limit 1) and uses its content as the message in place of the generic
                // text.
                QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "CONTROL"), new QFilter("proc_inst", "=", this.instanceId)};
                DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                if (!logObjs.isEmpty()) {
                    errorMsg = ((DynamicObject) logObjs.get(0)).getString("content");
                }
                return new Tuple<>("D", errorMsg);
            } else if (IscFlowStatus.FAILED.equals(state)) {
                String errorMsg = ResManager.loadKDString("流程实例已失败", "IscFlowCaller_4", "imsc-dmw-platform", new Object[0]);
                // Same lookup as for a terminated instance, but it takes the newest ERROR entry as
                // the failure message.
                QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "ERROR"), new QFilter("proc_inst", "=", this.instanceId)};
                DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                if (!logObjs.isEmpty()) {
                    errorMsg = ((DynamicObject) logObjs.get(0)).getString("content");
                }
                return new Tuple<>("D", errorMsg);
            } else if (IscFlowStatus.COMPLETE.equals(state)) {
                // 获取返回结果
                Map<String, Object> outputMap = (Map<String, Object>) execution.get("output");
                int successcount = 0;
                // A missing count defaults to 0.
                if (outputMap.containsKey("success_count")) {
                    successcount = (Integer) outputMap.get("success_count");
                }
                int failedcount = 0;
                if (outputMap.containsKey("failed_count")) {
                    failedcount = (Integer) outputMap.get("failed_count");
                }
                String errormessage = "";
                if (outputMap.containsKey("errormessage")) {
                    errormessage = (String) outputMap.get("errormessage");
                }
                Map<String, String> triggerResulMap = new HashMap<>(2);
                String migratestatus = "C";
                // Worked cases: success 3 and failed 1 give "E"; success 0 and failed 2 give "D";
                // success 0 and failed 0, or success 5 and failed 0, give "C".
                if (failedcount > 0 && successcount > 0) {
                    migratestatus = "E";
                } else if (successcount == 0 && failedcount > 0) {
                    migratestatus = "D";
                }
                triggerResulMap.put("migratestatus", migratestatus);
                triggerResulMap.put("errormessage", errormessage);
                // The outer status is always "C" on completion; the real outcome travels inside
                // the JSON and is unpacked by iscFlowDeal.
                return new Tuple<>("C", JSON.toJSONString(triggerResulMap));
            }
            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                // Post-increment means interruptions one to four are absorbed and polling goes on;
                // the fifth throws.
                if (interruptedCount++ > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s",
                            "IscFlowCaller_5", "imsc-dmw-platform", new Object[0]);
                    KDBizException exception = new KDBizException(StringUtil.addPeriodIfMissing(
                            String.format(message, this.instanceId, e.getMessage())));
                    exception.addSuppressed(e);
                    throw exception;
                }
            }
            sleepSecond = this.getDynamicSleepSecond(sleepSecond, 5000);
        }
        // Reached only after termination was detected in the loop condition.
        return new Tuple<>("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
    }


    /**
     * Returns the service's state map for the current instance, read for "state" and, on
     * completion, for "output".
     */
    private Map<String, Object> doIscService() {
        return (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{this.instanceId});
    }

    @Override
    public boolean checkTerminate() {
        boolean isTerminate = context.isTerminate();
        // A terminate request is sent only when instanceId is non-zero; otherwise only the context
        // flag is reported.
        if (isTerminate && instanceId != 0L) {
            // 通知集成服务终止流程实例
            boolean success = (Boolean) DispatchServiceHelper
                    .invokeBizService("isc", "iscb", "IscFlowService", "terminate", new Object[]{this.instanceId});
            if (!success) {
                logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", this.instanceId));
            }
        }
        return isTerminate;
    }

    /**
     * State names compared against the service's "state" value. Running, and any state not listed,
     * falls through to the sleep and is polled again.
     */
    static class IscFlowStatus {
        /**
         * 创建状态
         */
        public static final String CREATED = "Created";
        /**
         * 等待执行<br/>
         * 包括队列等候、获取处理资源等
         */
        public static final String WAITING = "Waiting";
        /**
         * 执行中
         */
        public static final String RUNNING = "Running";
        /**
         * 异常
         */
        public static final String FAILED = "Failed";
        /**
         * 已完成
         */
        public static final String COMPLETE = "Complete";
        /**
         * 已终止
         */
        public static final String TERMINATED = "Terminated";

    }
}
