/*
 * Builds a ready-to-run MigrateActionProcessor for each kind of job: check items, repair,
 * migration, data check and report push. Each builder reads its inputs from a loosely typed
 * parameter map. It creates a MigrateProgress for the task and fills a context that holds that
 * progress controller. It then wraps one action, with an ActionProgress tied to the same
 * controller, into a processor through MigrateActionProcessor.build. The caller only needs to call
 * doProcess on the returned processor. Form ids default to the dmw_*_eas forms when absent, and
 * the repair log form id is derived from the project or check item form id.
 */
package kd.imsc.dmw.engine.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractDataChecmAction;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateCheckItemAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateDataCheckAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateExecAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateRepairAction;
import kd.imsc.dmw.engine.eas.action.impl.ReportPushAction;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.param.ReportPushRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 迁移action工厂类，所有方法为getProcessor，创建所有实现类，并将actions传入构造方法。
 *
 */
public class MigrateActionFactory {

    /**
     * Builds the check item run. The batch comes from the caller, unlike the repair run, which
     * makes its own.
     */
    public static MigrateActionProcessor getCheckItemProcessor(Map<String, Object> paramMap, String taskId) {

        // The cast is unchecked, and checkItemIds must not be null, because its size becomes the
        // item count of the action progress below.
        List<Long> checkItemIds = (List<Long>) paramMap.get("checkitemids");
        // Going through String.valueOf accepts a Long, an Integer or a numeric string alike; for
        // example, Integer 7 becomes "7" and then 7L. A missing key yields "null" and throws
        // NumberFormatException.
        Long dbLinkId = Long.valueOf(String.valueOf(paramMap.get("dblinkid")));
        MigrateProgress progressController = new MigrateProgress(taskId, 20);

        CheckItemRequestParam param = new CheckItemRequestParam(checkItemIds, dbLinkId);

        MigrateContext migrateContext = new MigrateContext();
        migrateContext.setBatch((String) paramMap.get("batch"));
        migrateContext.setProjectId(Long.parseLong(String.valueOf(paramMap.get("projectid"))));
        migrateContext.setDbLinkId(dbLinkId);
        migrateContext.setTaskId(taskId);
        migrateContext.setProgressController(progressController);

        String projectFormId = (String) paramMap.get("projectFormId");
        // With no form id supplied, the dmw_migrateproject_eas form is used.
        if (StringUtil.isEmpty(projectFormId)) {
            projectFormId = "dmw_migrateproject_eas";
        }
        migrateContext.setProjectFormId(projectFormId);

        String checkitemFormId = (String) paramMap.get("checkitemFormId");
        if (StringUtil.isEmpty(checkitemFormId)) {
            checkitemFormId = "dmw_migratecheckitem_eas";
        }
        migrateContext.setCheckitemFormId(checkitemFormId);

        // This must run after the check item form id is settled, because the repair log form id is
        // chosen from it.
        setRepairlogFormId(migrateContext, checkitemFormId);

        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        actions.add(new MigrateCheckItemAction(migrateContext, param,
                new ActionProgress(80, progressController, checkItemIds.size())));
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * 获取自动修复流程action处理器。
     * 将自动修复action加入actions
     *
     * @param params 修复批参数
     * @return 处理器
     */
    public static MigrateActionProcessor getRePairProcessor(Map<String, Object> params) {

        Long dbLinkId = Long.valueOf(String.valueOf(params.get("dblinkid")));
        List<Long> repairIds = (List<Long>) params.get("repairIds");
        MigrateProgress progressController = new MigrateProgress((String) params.get("taskId"), 20);
        // The check item log arrives as a JSON string and is parsed by fastjson into a
        // CheckItemLog before being handed to the repair parameter.
        CheckItemLog checkItemLog = JSONObject.parseObject((String) params.get("checkItemLog"), CheckItemLog.class);

        RepairRequestParam repairParam = new RepairRequestParam(repairIds, dbLinkId, (String) params.get("checkresult"),
                (String) params.get("checkdetail"), checkItemLog);

        MigrateContext migrateContext = new MigrateContext();
        // Each repair run gets a fresh batch: a random UUID with its hyphens removed, giving 32
        // hex characters.
        String batch = UUID.randomUUID().toString().replace("-", "");
        migrateContext.setBatch(batch);
        migrateContext.setDbLinkId(dbLinkId);
        String projectId = String.valueOf(params.get("projectid"));
        migrateContext.setProjectId(Long.parseLong(projectId));
        migrateContext.setTaskId((String) params.get("taskId"));
        migrateContext.setProgressController(progressController);

        String checkitemFormId = (String) params.get("checkitemFormId");
        if (StringUtil.isEmpty(checkitemFormId)) {
            checkitemFormId = "dmw_migratecheckitem_eas";
        }
        migrateContext.setCheckitemFormId(checkitemFormId);
        // The repair log form id follows the check item form id. An id outside the three known
        // forms leaves the repair log form id unset.
        setRepairlogFormId(migrateContext, checkitemFormId);

        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        actions.add(new MigrateRepairAction(migrateContext, repairParam,
                new ActionProgress(80, progressController, repairIds.size())));
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * Builds the migration run for the given migrate entry ids.
     */
    public static MigrateActionProcessor getMigrateProcessor(Map<String, Object> map, String taskId) {

        Long dbLinkId = Long.valueOf(String.valueOf(map.get("dblinkid")));
        List<Long> migrateEntryIds = (List<Long>) map.get("migrateEntryIds");
        Map<Long, Object> migOldStatus = (Map<Long, Object>) map.get("migOldStatus");
        MigrateProgress migrateProgress = new MigrateProgress(taskId, 20);
        Map<String, Object> dataDeal = new HashMap<>(8);
        // The previous statuses and the migrate method are saved as custom data on the progress
        // controller before any action runs. The same migOldStatus map is also passed to the
        // request parameter below.
        dataDeal.put("migOldStatus", migOldStatus);
        dataDeal.put("migrateMethod", map.get("migrateMethod"));
        migrateProgress.saveCustData(dataDeal);
        MigrateContext context = new MigrateContext();
        context.setProjectId(Long.parseLong(String.valueOf(map.get("projectid"))));
        context.setProgressController(migrateProgress);
        context.setDbLinkId(dbLinkId);
        context.setTaskId(taskId);
        context.setCompanyNumber((String) map.get("companyNumber"));
        Object obj = map.get("companyNumberArray");
        // Only a List is accepted for the company numbers. Anything else, including a missing
        // value, becomes an empty list, so the context never holds null here.
        if (obj instanceof List) {
            context.setCompanyNumberArray((List) obj);
        } else {
            context.setCompanyNumberArray(Collections.emptyList());
        }
        context.setFromDateNumber((String) map.get("fromBillDate"));
        context.setFromPeriodNumber((String) map.get("fromPeriodNumber"));

        String projectFormId = (String) map.get("projectFormId");
        if (StringUtil.isEmpty(projectFormId)) {
            projectFormId = "dmw_migrateproject_eas";
        }
        context.setProjectFormId(projectFormId);

        // The repair log form is picked from the project form id. An unmatched id falls through
        // every case and leaves the repair log form id unset.
        switch (projectFormId) {
            case "dmw_migrateproject_nc":
                context.setRepairlogFormId("dmw_migraterepairlog_nc");
                break;
            case "dmw_migrateproject_eas":
                context.setRepairlogFormId("dmw_migraterepairlog_eas");
                break;
            case "dmw_migrateproject_ecc":
                context.setRepairlogFormId("dmw_migraterepairlog_ecc");
                break;
        }

        MigrateRequestParam param = new MigrateRequestParam(migrateEntryIds, dbLinkId, migOldStatus);

        // 创建action集合，并将actions传入构造方法
        List<AbstractMigrateAction> actions = new ArrayList<>(16);

        actions.add(new MigrateExecAction(context, param,
                new ActionProgress(80, migrateProgress, migrateEntryIds.size())));

        return MigrateActionProcessor.build(actions, context);
    }

    /**
     * Builds the data check run on a DataCheckContext instead of a MigrateContext. No database
     * link, task id or form ids are set on it.
     */
    public static MigrateActionProcessor getDataCheckProcessor(Map<String, Object> map, String taskId) {
        // This is a direct cast, so the value must already be a Long. An Integer here would throw
        // ClassCastException.
        Long checkSchemeId = (Long) map.get("imsc_do_check_scheme_id");
        MigrateProgress migrateProgress = new MigrateProgress(taskId, 20);
        Map<String, Object> inputParam = (Map<String, Object>) map.get("imscInputParam");
        DataCheckContext context = new DataCheckContext();
        context.setCheckSchemeId(checkSchemeId);
        context.setFilterParams(inputParam);
        context.setProgressController(migrateProgress);
        Object id = map.get("checkResultId");
        // The check result record is loaded from the dmw_checkresult form by the id in the map and
        // kept on the context for the action.
        DynamicObject dmwCheckResult = BusinessDataServiceHelper.loadSingle(id, "dmw_checkresult");
        context.setCheckResult(dmwCheckResult);
        List<AbstractDataChecmAction> actions = new ArrayList<>(16);
        // The item count is the fixed value 100 rather than the size of any list.
        ActionProgress actionProgress = new ActionProgress(80, migrateProgress, 100);
        actions.add(new MigrateDataCheckAction(context, actionProgress));
        return MigrateActionProcessor.build(actions, context);
    }

    /**
     * Builds the report push run. Only the batch, task id and progress controller are set on the
     * context; there is no project, database link or form id.
     */
    public static MigrateActionProcessor getReportPushProcessor(Map<String, Object> paramMap, String taskId) {

        long pushRecordId = Long.parseLong(String.valueOf(paramMap.get("pushRecordId")));
        // pushRecordEntryIdList must not be null, because its size feeds the action progress.
        List<Long> pushRecordEntryIdList = (List<Long>) paramMap.get("pushRecordEntryIdList");
        MigrateContext migrateContext = new MigrateContext();
        migrateContext.setBatch((String) paramMap.get("batch"));
        migrateContext.setTaskId(taskId);
        MigrateProgress progressController = new MigrateProgress(taskId, 20);
        migrateContext.setProgressController(progressController);

        ReportPushRequestParam param = new ReportPushRequestParam(pushRecordId, pushRecordEntryIdList);

        // 创建action集合，并将actions传入构造方法
        List<AbstractMigrateAction> actions = new ArrayList<>(1);

        actions.add(new ReportPushAction(migrateContext, param,
                new ActionProgress(80, progressController, pushRecordEntryIdList.size())));
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * Maps a check item form id to its repair log form: the nc, eas and ecc forms map to the
     * repair log forms with the same suffix. Any other id leaves the context unchanged.
     */
    private static void setRepairlogFormId(MigrateContext migrateContext, String checkitemFormId) {
        switch (checkitemFormId) {
            case "dmw_migratecheckitem_nc":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_nc");
                break;
            case "dmw_migratecheckitem_eas":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_eas");
                break;
            case "dmw_migratecheckitem_ecc":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_ecc");
                break;
        }
    }
}
