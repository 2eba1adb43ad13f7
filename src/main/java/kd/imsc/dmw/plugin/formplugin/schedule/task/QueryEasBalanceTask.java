/*
 * Starts a fixed service flow that fetches account balances over a configured database link, then
 * watches the flow until it ends. It first checks that the flow record and the link numbered
 * IMSC_EAS_MIGRATE exist; if either is missing it reports a message through feedbackCustomdata and
 * returns. Otherwise it fills the flow's input variables from customParams and starts the flow
 * through IscFlowService "start". It then polls the flow in waitServiceFlowEnd, where
 * checkTerminate also honours a stop request on this scheduler task. Reported progress starts at
 * 30, rises by 5 per poll and is capped at 99.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.IscUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

public class QueryEasBalanceTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(QueryEasBalanceTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        // 用于回显的变量
        Map<String, Object> importMap = new HashMap<>(16);

        // 业务代码
        // 1＼查看服务流程是否存在
        long serviceFlowId = 2221147500625015808L;
        // The flow id is a fixed constant. If that record is absent, no link is looked up and no
        // flow is started.
        boolean isExist = QueryServiceHelperUtils.exists("isc_service_flow", serviceFlowId);
        if (!isExist) {
            importMap.put("errormsg", ResManager.loadKDString("服务流程：预置flow_EAS科目余额_历史迁移（EAS-星瀚）不存在，请重新进行部署。", "QueryEasBalanceTask_0",
                    "imsc-dmw-platform", new Object[] {}));
            // 反馈自定义数据
            feedbackCustomdata(importMap);
            // 检测是否已经被强制停止任务了
            BalanceCheckDataHelper.checkIsStop(taskId);
            // After the message is reported and the stop check has run, the task ends without
            // starting the flow.
            return;
        }

        // 2＼正式取数
        // 获取数据库连接参数ID
        QFilter filter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
        // Only the link's id is read. Its primary key later becomes the dbLinkId flow input and
        // the key for the datasource cache update.
        DynamicObject dbLinkDynObj = QueryServiceHelperUtils.queryOne("isc_database_link", "id", filter.toArray());
        if (dbLinkDynObj == null) {
            importMap.put("errormsg",
                    ResManager.loadKDString("请先配置连接信息。", "QueryEasBalanceTask_6", "imsc-dmw-platform", new Object[] {}));
            // 反馈自定义数据
            feedbackCustomdata(importMap);
            // 检测是否已经被强制停止任务了
            BalanceCheckDataHelper.checkIsStop(taskId);
            return;
        }

        // A LinkedHashMap keeps the variables in the order the flow lists them. The flow is
        // started with the values alone, as a positional list, so that order must be kept.
        Map<String, Object> schemeParam = new LinkedHashMap<>(8);
        DynamicObject flowDynObj =
                BusinessDataServiceHelper.loadSingle("isc_service_flow",
                        "id,number,name,is_released,enable,var_category,var_type,var_name,is_input_param,default_value,is_output_param",
                        new QFilter[] {new QFilter("id", "=", serviceFlowId)});

        // 核算主体ID
        List<String> orgNumberList = (List<String>) customParams.get("orgNumberList");
        // 账簿类型id
        String booktypenumber = (String) customParams.get("prebooktypenumber");
        // 期间起始
        String startperiodnumber = (String) customParams.get("prestartperiodnumber");
        // 期间结束
        String endperiodnumber = (String) customParams.get("preendperiodnumber");
        // 币别
        String localcurrencynumber = (String) customParams.get("prelocalcurrencynumber");
        // 期间类型
        String periodtypenumber = (String) customParams.get("preperiodtypenumber");
        // 任务ID
        String taskid = (String) customParams.get("balancetaskid");
        // A caller-supplied balancetaskid wins. When it is empty, the current scheduler task id is
        // passed to the flow as "taskid".
        if(StringUtil.isEmpty(taskid)){
            taskid = taskId;
        }
        // 是否同步补录期间数据
        boolean isRegain = (boolean) customParams.get("isRegain");
        // 补录期间
        List<String> regainPeriodList = (List<String>) customParams.get("regainPeriodList");

        // 赋值给入参
        DynamicObjectCollection params = flowDynObj.getDynamicObjectCollection("variables");
        long dbLinkId = DynamicObjectUtils.getPkValue(dbLinkDynObj);
        for (DynamicObject param : params) {
            // Variables not marked as input parameters get no slot in the start arguments.
            if (!param.getBoolean("is_input_param")) {
                continue;
            }
            String name = param.getString("var_name");
            // 先放默认值，下面按参数名覆盖
            String value = param.getString("default_value");
            // Every input variable first gets its default value, which reserves its position in
            // the list. The known names below then overwrite it. For example, "bookTypeNumber"
            // ends up holding prebooktypenumber, while an unrecognised name keeps its default.
            schemeParam.put(name, value);

            if ("companyNumbers".equals(name)) {
                schemeParam.put(name, orgNumberList);
            } else if ("bookTypeNumber".equals(name)) {
                schemeParam.put(name, booktypenumber);
            } else if ("periodTypeNumber".equals(name)) {
                schemeParam.put(name, periodtypenumber);
            } else if ("fromPeriodNumber".equals(name)) {
                schemeParam.put(name, startperiodnumber);
            } else if ("toPeriodNumber".equals(name)) {
                schemeParam.put(name, endperiodnumber);
            } else if ("currencyLocalNumber".equals(name)) {
                schemeParam.put(name, localcurrencynumber);
            } else if ("taskid".equals(name)) {
                schemeParam.put(name, taskid);
            } else if ("isRegain".equals(name)) {
                schemeParam.put(name, isRegain);
            } else if ("regainPeriodList".equals(name)) {
                schemeParam.put(name, regainPeriodList);
            } else if ("dbLinkId".equals(name)) {
                schemeParam.put(name, dbLinkId);
            }
        }

        // 更新数据源ID缓存
        if (dbLinkId > 0) {
            // The datasource cache for "dmw_migrateproject_eas" is updated only for a positive
            // link id.
            IscUtils.updateDatasource(dbLinkId, "dmw_migrateproject_eas");
        }
        // 启动服务流程
        Object invokeResult = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                new Object[] {DynamicObjectUtils.getString(flowDynObj, "number"),
                        new ArrayList<>(schemeParam.values())});

        // The start result is parsed as the flow instance id. A result that is not numeric throws
        // NumberFormatException.
        long instanceId = Long.parseLong(invokeResult.toString());
        // 反馈取数进度
        feedbackProgress(30);

        Tuple<String, Object> resultTuple = waitServiceFlowEnd(instanceId, taskId);
        // "C" covers termination, failure, a start timeout and a stop request, and its message
        // goes to custom data. "D" adds nothing. Both cases then finish at progress 99.
        if ("C".equals(resultTuple.item1)) {
            importMap.put("errormsg", resultTuple.item2.toString());
            // 反馈自定义数据
            feedbackCustomdata(importMap);
            // 检测是否已经被强制停止任务了
            BalanceCheckDataHelper.checkIsStop(taskId);
        }

        feedbackProgress(99);
    }

    /**
     * 等待服务流程结束，整个方法要做到
     * 1、能够被强制停止（失败）
     * 2、失败后，原因能够反馈到导入记录
     *
     * @param instanceId 工作流实例id
     * @param taskId     调度任务id
     * @return 返回item1: C(终止或失败状态)、D（完成，可能部分成功，不阻断）；item2:提示信息
     */
    private Tuple<String, Object> waitServiceFlowEnd(long instanceId, String taskId) {
        // This value starts at 500 and grows through getSleepSecond after each poll, with 5000 as
        // the cap.
        int sleepSecond = 500;
        // beginTime is never reset. The start timeout therefore measures the whole time the flow
        // stays Created or Waiting since polling began.
        long beginTime = System.currentTimeMillis();
        int indexThree = 0;
        int progress = 30;
        // Each pass checks for a stop request first. A stop ends the loop and falls through to the
        // final "C" result with the terminated message.
        while (!checkTerminate(instanceId, taskId)) {
            // 当前流程状态
            Map<String, Object> execution = getFlowServiceState(instanceId);
            String state = (String) execution.get("state");
            // Only Created and Waiting are subject to the timeout. Any other state not listed
            // here, such as a running one, just sleeps and polls again.
            if (IscFlowStatus.CREATED.equals(state) || IscFlowStatus.WAITING.equals(state)) {
                // 等待超时仍未开始，跳出
                if (System.currentTimeMillis() - beginTime > BalanceCheckDataHelper.getDeafultTimeOut()) {
                    String message =
                            String.format(
                                    ResManager.loadKDString(
                                            "%s服务流程长时间等待后仍处于创建状态而未开始执行，请到流程实例中查看执行状态。", "QueryEasBalanceTask_2",
                                            "imsc-dmw-platform", new Object[] {}),
                                    instanceId);
                    return new Tuple<>("C", message);
                }
            } else if (IscFlowStatus.TERMINATED.equals(state) || IscFlowStatus.FAILED.equals(state)) {
                String errorMsg = IscFlowStatus.TERMINATED.equals(state)
                        ? ResManager.loadKDString("流程实例已被终止", "QueryEasBalanceTask_3", "imsc-dmw-platform", new Object[] {})
                        : ResManager.loadKDString("流程实例已失败", "QueryEasBalanceTask_4", "imsc-dmw-platform",
                                new Object[] {});
                // CONTROL log entries are looked up for a terminated flow and ERROR entries for a
                // failed one.
                String type = IscFlowStatus.TERMINATED.equals(state) ? "CONTROL" : "ERROR";
                // 终止时，查询日志记录
                QFilter[] qFilters = new QFilter[] {new QFilter("type", "=", type),
                        new QFilter("proc_inst", "=", instanceId)};
                // Only the newest matching log entry is read (created_time descending, limit 1).
                // Its content_tag replaces the generic message; with no entry, the generic message
                // stays.
                DynamicObjectCollection logObjs = QueryServiceHelperUtils.query("isc_sf_proc_log",
                        "id, content,content_tag", qFilters, "created_time desc", 1);
                if (!logObjs.isEmpty()) {
                    errorMsg = logObjs.get(0).getString("content_tag");
                }
                return new Tuple<>("C", errorMsg);
            } else if (IscFlowStatus.COMPLETE.equals(state)) {
                // 以流程实例状态Complete为准
                return new Tuple<>("D", "");
            }
            try {
                BalanceCheckDataHelper.sleep(sleepSecond);
            } catch (InterruptedException e) {
                // 多次被中断，抛出
                if (indexThree++ > BalanceCheckDataHelper.getIndexThree()) {
                    String message =
                            ResManager.loadKDString("%1$s服务流程已经被多次中断，无法继续执行，请稍后重试 %2$s", "QueryEasBalanceTask_5",
                                    "imsc-dmw-platform", new Object[] {});
                    KDBizException kdbe = new KDBizException(String.format(message, instanceId, e.getMessage()));
                    kdbe.addSuppressed(e);
                    throw kdbe;
                }
                // 保持中断的状态，以便外层的循环和调用链上能够正常接收；
                Thread.currentThread().interrupt();
            }

            // Growth is 30% with integer division: 500, 650, 845, 1098, 1427, 1855, 2411, 3134,
            // 4074, 5296. After that the value stays at 5000.
            sleepSecond = getSleepSecond(sleepSecond, 5000);
            // 构造假进度 逐步更新
            progress = progress + 5;
            // Starting from 30, the thirteenth poll reaches 95 and the fourteenth would reach 100,
            // which is reported as 99. Every later pass adds 5 to 99 and is clamped back to 99.
            if(progress >= 100) {
                progress = 99;
                feedbackProgress(progress);
            } else {
                feedbackProgress(progress);
            }
        }
        return new Tuple<>("C", ResManager.loadKDString("已终止", "QueryEasBalanceTask_1", "imsc-dmw-platform", new Object[] {}));
    }

    /**
     * 校验是否被终止
     *
     * @param instanceId 服务流程实例id
     * @param taskId     任务id
     * @return true表示需要被终止
     */
    private boolean checkTerminate(long instanceId, String taskId) {
        boolean isTerminate = BalanceCheckDataHelper.isStop(taskId);
        // terminate is called only when a stop was requested and an instance id is known. A false
        // result is only logged, and the stop is still returned as true.
        if (isTerminate && instanceId != 0L) {
            boolean success = (boolean) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                    "terminate", new Object[] {instanceId});
            if (!success) {
                logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", instanceId));
            }
        }
        return isTerminate;
    }

    private Map<String, Object> getFlowServiceState(long instanceId) {
        // The remote call returns a map; the caller reads only its "state" key.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState",
                new Object[] {instanceId});
    }

    /**
     * 以递增的等待时间跳出
     * 
     * @param beginSecond 起始时间
     * @param maxSecond 最大等待时间
     * @return 本次跳出的等待时间
     */
    private int getSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        }
        // Integer arithmetic: 1000 becomes 1300. A value at or above maxSecond returns maxSecond,
        // but one step can still overshoot it once, as 4074 gives 5296.
        return (beginSecond * 13) / 10;
    }

    /**
     * 服务流程状态
     */
    private static class IscFlowStatus {
        /*
         * 已创建
         */
        public static final String CREATED = "Created";
        /*
         * 等待中
         */
        public static final String WAITING = "Waiting";
        /*
         * 失败
         */
        public static final String FAILED = "Failed";
        /*
         * 完成
         */
        public static final String COMPLETE = "Complete";
        /*
         * 终止
         */
        public static final String TERMINATED = "Terminated";
    }
}
