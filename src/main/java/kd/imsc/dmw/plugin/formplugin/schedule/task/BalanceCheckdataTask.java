/*
 * Starts a preset service flow that checks account-balance data, passes it the current job's
 * parameters, and blocks until the flow completes, fails, times out or the task is asked to stop.
 * execute first confirms that the flow exists, then fills a positional argument list from the
 * flow's input variables and starts the flow remotely. waitServiceFlowEnd then polls the flow
 * state with a growing sleep, using checkTerminate for stop requests and getSleepSecond for the
 * back-off. An unsuccessful end comes back tagged "C" with a message, which execute writes to the
 * task's custom data under errormsg before calling the stop helper.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 科目余额表核对数据任务
 */
public class BalanceCheckdataTask extends AbstractTask {
  private static final Log logger = LogFactory.getLog(BalanceCheckdataTask.class);

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    // 定义错误消息报错集合
    Map<String, Object> importMap = new HashMap<>(16);

    /* 預置+flow_EAS科目余额核对数据（EAS-星瀚） */
    long serviceFlowId = 2225564508888248320L;
    // 檢查服務流程是否存在，不存在则直接返回
    boolean isExist = QueryServiceHelperUtils.exists("isc_service_flow", serviceFlowId);
    // Without the flow there is nothing to start, so the error is reported and the method returns
    // before the flow is loaded.
    if (!isExist) {
      importMap.put("errormsg", ResManager.loadKDString(
          "服务流程：预置flow_EAS科目余额核对数据（EAS-星瀚）不存在，请重新进行部署。",
          "BalanceCheckdataTask_0",
          "imsc-dmw-platform"
      ));
      // 将错误信息写入任务自定义数据
      feedbackCustomdata(importMap);
      // 執行任務停止方法
      BalanceCheckDataHelper.checkIsStop(taskId);
      return;
    }
    // 用当前job中的参数去替换服务流程中的默认值，用于传递参数
    Map<String, Object> schemeParam = new LinkedHashMap<>(8);

    // 服务流程对象
    DynamicObject flowDynObj = BusinessDataServiceHelper.loadSingle(
        "isc_service_flow",
        "id,number,name,is_released,enable,var_category,var_type,var_name,is_input_param,default_value,is_output_param",
        new QFilter("id", "=", serviceFlowId).toArray());
    // 组织编码、账簿编码、起始期间编码、期间类型、本位币
    List<String> orgNumberList = (List<String>) map.get("orgNumberList");
    String booktypenumber = (String) map.get("booktypenumber");
    String startperiodnumber = (String) map.get("startperiodnumber");
    String endperiodnumber = (String) map.get("endperiodnumber");
    String checkcurrencynumber = (String) map.get("checkcurrencynumber");
    // 如果checkcurrencynumber为*，则置为空
    checkcurrencynumber = "*".equals(checkcurrencynumber) ? "" : checkcurrencynumber;
    String periodtypenumber = (String) map.get("periodtypenumber");
    // taskid
    String taskid = (String) map.get("taskid");
    if (StringUtil.isEmpty(taskid)) {
      // When the job map has no task id, the scheduler's own task id is sent to the flow instead.
      taskid = super.taskId;
    }
    List<String> regainBillIdList = (List<String>) map.get("regainBillIdList");
    String localcurrencynumber = (String) map.get("prelocalcurrencynumber");

    // 获取所有变量，对输入参数用当前job中的参数替换默认值
    DynamicObjectCollection params = flowDynObj.getDynamicObjectCollection("variables");
    // Only variables flagged as input parameters enter schemeParam; each starts with its default
    // value and is overwritten when its name matches a known job parameter. Overwriting a
    // LinkedHashMap entry keeps its first position, so the values sent to the flow stay in
    // variable-definition order, e.g. variables bookTypeNumber then companyNumbers give
    // [booktypenumber, orgNumberList]. Inputs with no matching name keep their default value.
    for (DynamicObject param : params) {
      if (!param.getBoolean("is_input_param")) {
        continue;
      }
      String name = param.getString("var_name");
      String value = param.getString("default_value");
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
      } else if ("checkCurrencyNumber".equals(name)) {
        schemeParam.put("checkCurrencyNumber", checkcurrencynumber);
      } else if ("taskid".equals(name)) {
        schemeParam.put("taskid", taskid);
      } else if ("regainBillIdList".equals(name)) {
        schemeParam.put("regainBillIdList", regainBillIdList);
      } else if ("currencyLocalNumber".equals(name)) {
        schemeParam.put("currencyLocalNumber", localcurrencynumber);
      }
    }
    // The flow is started by its number with the argument list in variable order; the instance id
    // is parsed from the string form of the result.
    Object invokeResult = DispatchServiceHelper.invokeBizService(
        "isc",
        "iscb",
        "IscFlowService",
        "start",
        new Object[] {DynamicObjectUtils.getString(flowDynObj, "number"),
            new ArrayList<>(schemeParam.values())});

    long instanceId = Long.parseLong(invokeResult.toString());

    // 开始等待服务流程执行结束
    Tuple<String, Object> resultTuple = this.waitServiceFlowEnd(instanceId, super.taskId);
    // "C" marks an unsuccessful end (failure, termination, timeout or stop); "D" marks completion
    // and needs no feedback.
    if ("C".equals(resultTuple.item1)) {
      importMap.put("errormsg", resultTuple.item2.toString());
      feedbackCustomdata(importMap);
      // 執行任務停止方法
      BalanceCheckDataHelper.checkIsStop(taskId);
    }
    feedbackProgress(99);
  }

  /**
   * 远程调用，阻塞等待服务流程执行结束
   *
   * @param instanceId ID
   * @param taskId     任务ID
   */
  private Tuple<String, Object> waitServiceFlowEnd(long instanceId, String taskId) {
    // The sleep starts at 500 and grows, percent is the progress shown while waiting, startTime
    // anchors the wait-to-start timeout, and interruptedCount limits how many interrupted sleeps
    // are tolerated.
    int sleepSecond = 500;
    int percent = 1;
    long startTime = System.currentTimeMillis();
    byte interruptedCount = 0;
    // Each pass checks for a stop request before reading the flow state, so a stop is noticed even
    // while the flow is running.
    while (!this.checkTerminate(instanceId, taskId)) {
      Map<String, Object> execution = this.getFlowServiceState(instanceId);
      String state = (String) execution.get("state");
      // The timeout applies only while the flow is created or waiting; in any other state that is
      // not final, polling continues with no time limit.
      if (Objects.equals(IscFlowStatus.CREATED, state)
          || Objects.equals(IscFlowStatus.WAITING, state)) {
        if (System.currentTimeMillis() - startTime > BalanceCheckDataHelper.getDeafultTimeOut()) {
          String message = ResManager.loadKDString(
              "%s服务流程长时间等待后仍处于创建状态而未开始执行，请到流程实例中查看执行状态。",
              "BalanceCheckdataTask_2",
              "imsc-dmw-platform"
          );
          return new Tuple<>("C", String.format(message, instanceId));
        }
      } else {
        // A terminated flow reads the newest CONTROL log of this instance and a failed flow reads
        // the newest ERROR log; when such a log exists, its content_tag replaces the generic
        // message.
        if ("Terminated".equals(state) || "Failed".equals(state)) {
          String errorMsg = "Terminated".equals(state) ? ResManager.loadKDString(
              "流程实例已被终止",
              "BalanceCheckdataTask_3",
              "imsc-dmw-platform"
          ) : ResManager.loadKDString(
              "流程实例已失败",
              "BalanceCheckdataTask_4",
              "imsc-dmw-platform"
          );
          String type = "Terminated".equals(state) ? "CONTROL" : "ERROR";
          QFilter[] qFilters = {new QFilter("type", "=", type), new QFilter("proc_inst", "=", instanceId)};
          DynamicObjectCollection logObjs = QueryServiceHelperUtils.query(
              "isc_sf_proc_log", "id, content,content_tag",
              qFilters,
              "created_time desc",
              1);
          if (!logObjs.isEmpty()) {
            errorMsg = logObjs.get(0).getString("content_tag");
          }
          // 查询 flow log，返回最后一条的错误信息
          return new Tuple<>("C", errorMsg);
        }

        if ("Complete".equals(state)) {
          return new Tuple<>("D", "");
        }
      }

      try {
        BalanceCheckDataHelper.sleep(sleepSecond);
      } catch (InterruptedException e) {
        // The count is compared before it is incremented, so interrupted sleeps are tolerated
        // until the count exceeds the helper's limit. At that point the wait ends with a business
        // exception that keeps the interrupt as a suppressed cause; otherwise the interrupt flag
        // is restored and polling continues.
        if (interruptedCount++ > BalanceCheckDataHelper.getIndexThree()) {
          String message = ResManager.loadKDString(
              "%1$s服务流程已经被多次中断，无法继续执行，请稍后重试 %2$s",
              "BalanceCheckdataTask_5",
              "imsc-dmw-platform"
          );
          KDBizException exception = new KDBizException(String.format(message, instanceId, e.getMessage()));
          exception.addSuppressed(e);
          throw exception;
        }
        Thread.currentThread().interrupt();
      }

      // 逐渐延长休眠时间
      sleepSecond = this.getSleepSecond(sleepSecond, 5000);
      // Progress climbs by 5 per poll starting from 1: 6, 11, … 96, then 101 on the twentieth
      // poll, which is shown as 99.
      percent = percent + 5;

      if (percent >= 100) {
        feedbackProgress(99);
      } else {
        feedbackProgress(percent);
      }
    }

    // Reached only after checkTerminate reports a stop.
    return new Tuple<>("C", ResManager.loadKDString(
        "已终止",
        "BalanceCheckdataTask_1",
        "imsc-dmw-platform"
    ));
  }

  /**
   * 检查是和中断或者结束
   *
   * @param instanceId ID
   * @param taskId     任务Id
   * @return 是否中断
   */
  private boolean checkTerminate(long instanceId, String taskId) {
    // A stop request for the task is checked first; if there is none, or no flow instance exists
    // yet (id 0), the flag is returned without contacting the flow service.
    boolean isTerminate = BalanceCheckDataHelper.isStop(taskId);
    if (!isTerminate || instanceId == 0) {
      return isTerminate;
    }
    boolean success = (boolean) DispatchServiceHelper.invokeBizService(
        "isc", "iscb", "IscFlowService",
        "terminate", new Object[] {instanceId});
    // A false result from terminate is only logged; the method still returns true so the polling
    // loop ends.
    if (!success) {
      logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", instanceId));
    }

    return true;
  }

  /**
   * The waiting loop reads the "state" entry of this map and compares it with the flow status
   * strings.
   */
  private Map<String, Object> getFlowServiceState(long instanceId) {
    return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
        "isc", "iscb", "IscFlowService",
        "getState", new Object[] {instanceId});
  }

  /**
   * 计算新的休眠秒数
   *
   * @param beginSecond 当前
   * @param maxSecond 最大
   * @return 新的休眠秒数
   */
  private int getSleepSecond(int beginSecond, int maxSecond) {
    // Grows the sleep by 30 percent with integer division until it reaches the cap: from 500 it
    // goes 650, 845, 1098, 1427, 1855, 2411, 3134, 4074, 5296, after which each call returns the
    // cap of 5000.
    if (beginSecond >= maxSecond) {
      return maxSecond;
    }
    return beginSecond * 13 / 10;
  }

  /**
   * 流程的状态
   * <pre>
   * CREATED  - 已创建
   * WAITING  - 等待执行或下一个节点执行
   * FAILED   - 失败
   * COMPLETE - 完成
   * TERMINATED - 被终止
   * </pre>
   */
  private static class IscFlowStatus {
    /**
     * Text values of the flow state; the loop refers to CREATED and WAITING by name and compares
     * the other states against the same literal texts.
     */
    public static final String CREATED = "Created";
    public static final String WAITING = "Waiting";
    public static final String FAILED = "Failed";
    public static final String COMPLETE = "Complete";
    public static final String TERMINATED = "Terminated";
  }

}
