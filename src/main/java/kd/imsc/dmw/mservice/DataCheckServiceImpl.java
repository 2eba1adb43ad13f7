/*
 * Starts a data check for one check scheme and returns the id of its result record. Under a lock
 * on the scheme id text, it rejects the request if a result for that scheme is already in status
 * B; otherwise it saves a new result head in status B at 0%. After the lock is released, it
 * dispatches a scheduled DataCheckTask job whose parameters are the caller's map plus the new
 * result id.
 */
package kd.imsc.dmw.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.DataCheckTask;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * 数据核对服务
 */
public class DataCheckServiceImpl {

    private static final Log logger = LogFactory.getLog(DataCheckServiceImpl.class);

    /**
     * 执行数据核对
     *
     * @param param
     */
    public long dateCheckDeal(Map<String, Object> param) {
        logger.info("数据核对开始，入参为:" + JSONObject.toJSONString(param));
        // The id is generated before locking, so one value becomes the saved head id, the job's
        // checkResultId parameter and the return value.
        long resultId = DB.genLongId("t_dmw_checkresult");
        Object schemeId = param.get("imsc_do_check_scheme_id");
        // The running check and the head save share one lock for this scheme id value, so a
        // request arriving after a status B row exists for the scheme is rejected.
        synchronized (String.valueOf(schemeId).intern()) {
            // 判断是否有正在执行的方案
            QFilter qFilter = new QFilter("checkscheme", "=", schemeId);
            qFilter.and("checkstatus", "=", "B");
            // Any stored result row for this scheme still in status B counts as a running check.
            boolean checkRunning = QueryServiceHelperUtils.exists("dmw_checkresult", qFilter.toArray());
            if (checkRunning) {
                logger.info("数据核对正在执行中，请稍后再试");
                throw new DmwBizException(ResManager.loadKDString("数据核对正在执行中，请稍后再试。", "DataCheckServiceImpl_0", "imsc-dmw-platform", new Object[0]));
            }
            // 保存 核对结果为执行中状态
            saveCheckResultHead(resultId, schemeId);
        }

        // 开始执行核对(调度任务)
        param.put("checkResultId", resultId);
        // The job is built after the lock is released, so dispatching does not block other
        // requests for the same scheme. The caller's map now also holds checkResultId.
        JobInfo jobInfo =
            ScheduleHelper.getJobInfo(ResManager.loadKDString("执行凭证核对。", "DataCheckServiceImpl_1",
                "imsc-dmw-platform", new Object[0]),
                DataCheckTask.class.getName(), "imsc-dmw-platform", param);
        jobInfo.setAppId("dmw");
        ScheduleServiceHelper.dispatch(jobInfo);

        return resultId;
    }

    /**
     * 保存核对结果表头信息
     */
    private void saveCheckResultHead(long resultId, Object schemeId) {
        DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("dmw_checkresult");
        checkResult.set("id", resultId);
        checkResult.set("checktime", new Date());
        checkResult.set("enable", "1");
        checkResult.set("status", "C");
        checkResult.set("isdiffdata", "2");
        // 保存 方案上的核对维度信息
        DynamicObject dmwDatacheckSchemeObj =
            BusinessDataServiceHelper.loadSingle(schemeId, "dmw_datacheck_scheme");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        checkResult.set("checkman", currentUserId);
        checkResult.set("checkobj", dmwDatacheckSchemeObj.getDynamicObject("checkobject"));
        checkResult.set("checkscheme", dmwDatacheckSchemeObj);
        checkResult.set("group", dmwDatacheckSchemeObj.get("group"));
        // Status B is the value that the running-check query in dateCheckDeal looks for.
        checkResult.set("checkstatus", "B");// 执行中
        checkResult.set("checkprogress", "0%");
        OperationUtils.OperateSingleDynamic("save", "dmw_checkresult", checkResult);
    }
}
