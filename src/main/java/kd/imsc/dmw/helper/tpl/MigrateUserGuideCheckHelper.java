/*
 * Runs the check step of a migration user guide form. It dispatches a background schedule task
 * that checks the chosen check items, saves the task id and per-item statuses on the project
 * entity, and redraws the form from the saved project. Start, retry and single-item checks all
 * pass through dispatchCheckTask and then afterStartCheck. The progress handlers poll that task
 * and turn failures, aborts or a long wait in the scheduled state into saved failure statuses. The
 * view's page cache holds the state shared between calls: the project id ("existProject"), the
 * project status, the last dispatched task id and the serialized job form info used when the task
 * moves to the background.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Each instance wraps one form view and its model. build creates a new instance on every call, so
 * state that must survive between form events lives in the view's page cache, the model or the
 * database, not in fields here.
 */
public class MigrateUserGuideCheckHelper {

    private static final Log logger = LogFactory.getLog(MigrateUserGuideCheckHelper.class);

    /**
     * Callback id of the move-to-background confirm dialog. The user's answer comes back to the
     * form plugin under this id, and toBackground handles it there.
     */
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";

    /**
     * Page-cache key for the id of the last task this page dispatched. dispatchCheckTask reads it
     * to refuse a new dispatch while that task is still running.
     */
    private static final String CHECK_TASKID_CACHE = "check_taskid_cache";

    private IFormView view;

    private IDataModel model;

    /**
     * Equals 5 * 60 * 1000 = 300000 milliseconds. checkOnProgress compares it with the time
     * elapsed since the task was dispatched.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;

    private MigrateUserGuideCheckHelper(final IFormView view) {
        this.view = view;
        // The model is captured once here; getModel always returns this same reference.
        this.model = view.getModel();
    }

    public static MigrateUserGuideCheckHelper build(IFormView view) {
        return new MigrateUserGuideCheckHelper(view);
    }


    /**
     * 检查页初始化
     *
     * @param isCopy 复制操作
     */
    public void checkInit(Boolean isCopy) {
        // The task id saved on the model is read before the switch, because the running and failed
        // states both show the progress recorded on that task.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        ProgressBar checkProgressBar = (ProgressBar) getView().getControl("check_progressbarap");
        Label checkStatusLabel = (Label) getView().getControl("checkstatuslab");
        Tab tab = (Tab) getView().getControl("guidecontent");
        //默认不显示检查参数页面的控件
        getView().setVisible(Boolean.FALSE, "check_progressbarap", "checkstatuslab", "gocheck", "gocheckparam", "saveparamvalue");
        getView().setEnable(Boolean.FALSE, "checkbackground");

        // The status comes from the page cache, not the model. It must be present, because a
        // switch on a null String throws NullPointerException.
        String status = getProjectStatus();
        switch (status) {
            // A: the check has not started, so only the first tab is opened.
            case "A":
                tab.activeTab("tabpageap1");
                break;
            case "B":
                // B: a check is running. Start and retry are hidden, and the bar restarts from the
                // task's current percent so a reopened page keeps tracking it.
                tab.activeTab("tabpageap2");
                getView().setVisible(Boolean.FALSE, "startcheck", "retrycheck");
                checkProgressBar.start();
                setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(ResManager.loadKDString("检查中", "MigrateUserGuideCheckHelper_0", "imsc-dmw-platform"));
                break;
            case "C":
                // C: the check failed. The bar shows the task's last percent and retry becomes
                // available.
                tab.activeTab("tabpageap2");
                setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform"));
                getView().setEnable(Boolean.TRUE, "retrycheck");
                getView().setVisible(Boolean.TRUE, "retrycheck");
                break;
            case "D":
                tab.activeTab("tabpageap2");
                getView().setVisible(Boolean.TRUE, "startcheck");
                getView().setVisible(Boolean.FALSE, "retrycheck");
                getView().setEnable(Boolean.FALSE, "startcheck");
                // D: the check passed. The bar is set to 100 directly, without querying the
                // schedule service.
                checkProgressBar.setPercent(100);
                checkStatusLabel.setText(ResManager.loadKDString("检查通过", "MigrateUserGuideCheckHelper_2", "imsc-dmw-platform"));
                break;
            default:
                break;
        }

    }

    /**
     * 根据任务ID设置检查进度
     *
     * @param checkProgressBar 进度条控件
     * @param checkTaskId      任务ID
     */
    private void setProgress(ProgressBar checkProgressBar, String checkTaskId) {
        // Reads the task's progress percent from the schedule service and copies it onto the given
        // bar. The task id must refer to an existing task.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        int progress = taskInfo.getProgress();
        checkProgressBar.setPercent(progress);
    }

    /**
     * 开始检查操作
     */
    public void startCheckClick() {
        // The permission check runs first; if it rejects the call, no rows are collected and no
        // task is dispatched.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4LZ15+4444IQ");


        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checktreeentryentity");
        // Collects the check item primary key of every row in the check tree, whatever its current
        // status, so a full start re-checks items that already passed or were ignored.
        List<Object> checkItemIds = entryEntity.stream().map(n -> n.getDynamicObject("checkitem").getPkValue()).
                collect(Collectors.toList());
        // The dispatch must come first, because afterStartCheck saves the new task id on the
        // project together with the item statuses.
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
        getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功。", "MigrateUserGuideCheckHelper_3", "imsc-dmw-platform"));
    }

    /**
     * 重试检查操作
     */
    public void retryCheckClick() {

        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4LZ15+4444IQ");

        // Retry is only allowed when the cached project status is C (check not passed).
        if (!"C".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("检查不通过的情况才可以重试。", "MigrateUserGuideCheckHelper_4", "imsc-dmw-platform"));
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checktreeentryentity");
        // Only rows in status A or C are re-run; rows already passed (D), ignored (E) or in any
        // other status keep their result. Example: rows with statuses A, D and C give two ids, for
        // the first and third rows.
        List<Object> checkItemIds = entryEntity.stream().filter(p -> "A".equals(p.getString("checkstatus"))
                || "C".equals(p.getString("checkstatus"))).
                map(n -> n.getDynamicObject("checkitem").getPkValue()).
                collect(Collectors.toList());

        // When no row qualifies, nothing is dispatched and no notification is shown.
        if (!CommonUtils.isNull(checkItemIds)) {

            String taskId = dispatchCheckTask(checkItemIds);
            afterStartCheck(getProjectId(), taskId, checkItemIds);
            getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功。", "MigrateUserGuideCheckHelper_3", "imsc-dmw-platform"));
        }
    }

    /**
     * 检查转后台执行操作
     *
     * @param formPlugin 表单插件
     */
    public void checkToBackgroundConfirm(IFormPlugin formPlugin) {
        String checkTaskId = (String) getModel().getValue("checktaskid");

        // Without a task id there is nothing to move to the background.
        if (StringUtil.isEmpty(checkTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转后台。", "MigrateUserGuideCheckHelper_5", "imsc-dmw-platform"));
            return;
        }
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        // A task that has already ended is not moved either; the user only gets a tip.
        if (checkTask.isTaskEnd()) {
            getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "MigrateUserGuideCheckHelper_6", "imsc-dmw-platform"));
            return;
        }
        // Only asks for confirmation here. The real work happens in toBackground, once the plugin
        // receives the answer under CHECK_TO_BACKGROUND_CONFIRM.
        getView().showConfirm(
                ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。",
                        "MigrateUserGuideCheckHelper_7",
                        "imsc-dmw-platform"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CHECK_TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * Asks the user to confirm stopping the running check task. The answer returns to formPlugin
     * under "interruptCheckConfirm", and interruptCheck then stops the task.
     */
    public void interruptCheckConfirm(IFormPlugin formPlugin) {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4LZ15+4444IQ");

        String checkTaskId = (String) getModel().getValue("checktaskid");
        if (StringUtil.isEmpty(checkTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转中止。", "MigrateUserGuideCheckHelper_8", "imsc-dmw-platform"));
            return;
        }

        if (StringUtil.isNotEmpty(checkTaskId)) {
            TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
            if (checkTask != null) {
                // If the task has already ended but rows are still marked running, the task
                // stopped without writing final statuses; those rows are marked failed before the
                // tip is shown.
                if (checkTask.isTaskEnd()) {
                    //将仍处于执行中的检查项置为"C:检查不通过"
                    updateCheckStatusIfSystemError();
                    getView().showTipNotification(ResManager.loadKDString("任务已结束，无需中止。", "MigrateUserGuideCheckHelper_9", "imsc-dmw-platform"));
                    return;
                }
            }
        }

        getView().showConfirm(
                ResManager.loadKDString("确认要中止检查？", "MigrateUserGuideCheckHelper_10", "imsc-dmw-platform"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("interruptCheckConfirm", formPlugin));
    }

    /**
     * Reloads the project from the database and sets every row still in F or B to C, with a
     * service-error message in both checkdetail and checkdetail_tag. The project is saved, set to
     * C and redrawn only when at least one row changed, so a finished task with clean statuses
     * causes no save.
     */
    private void updateCheckStatusIfSystemError() {

        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }

        boolean hasStatusError = false;

        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String checkStatus = checkItemEntry.getString("checkstatus");
            if ("F".equals(checkStatus)
                    || "B".equals(checkStatus)) {
                hasStatusError = true;
                checkItemEntry.set("checkstatus", "C");
                checkItemEntry.set("checkdetail",
                        ResManager.loadKDString("服务异常，请重试。",
                                "MigrateUserGuideCheckHelper_11",
                                "imsc-dmw-platform"));
                checkItemEntry.set("checkdetail_tag",
                        ResManager.loadKDString("服务异常，请重试。",
                                "MigrateUserGuideCheckHelper_11",
                                "imsc-dmw-platform"));
            }
        }

        if (hasStatusError) {
            project.set("projectstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{project});

            checkRefresh();
        }

    }


    /**
     * Only a Yes answer stops the task. Item statuses are not changed here; checkOnProgress later
     * handles the task's ABORTED status through abortedErroDeal.
     */
    public void interruptCheck(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String checkTaskId = (String) getModel().getValue("checktaskid");
            if (StringUtil.isNotEmpty(checkTaskId)) {
                ScheduleServiceHelper.stopTask(checkTaskId);
            }
        }
    }

    /**
     * 开始检查后, 保存实体
     *
     * @param pk          更新主键对应的实体
     * @param taskId      任务ID
     * @param checkItemIds 检查项ID
     */
    private void afterStartCheck(Long pk, String taskId, List<Object> checkItemIds) {
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        // The project is reloaded from the database instead of taken from the form model, so the
        // statuses written here are applied to the latest saved data.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pk, projectFormId);

        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            DynamicObject checkItem = checkItemEntry.getDynamicObject("checkitem");
            // Rows are matched by check item primary key. Matching rows become F and their old
            // details are cleared; rows not in the list keep their status and detail.
            if (checkItemIds.contains(DynamicObjectUtils.getPkId(checkItem, "id"))) {
                checkItemEntry.set("checkstatus", "F");
                checkItemEntry.set("checkdetail", "");
                checkItemEntry.set("checkdetail_tag", "");
            }
        }
        //更新项目状态
        project.set("projectstatus", "B");
        project.set("checktaskid", taskId);

        SaveServiceHelper.save(new DynamicObject[]{project});

        // Starts both the detail bar and the summary bar, so progress events begin for both of
        // them.
        ProgressBar checkProgressBar = (ProgressBar) getView().getControl("check_progressbarap");
        checkProgressBar.start();
        ProgressBar checkProgressShow = (ProgressBar) getView().getControl("check_progressbar_show");
        checkProgressShow.start();

        checkProgressBar.setPercent(0, ResManager.loadKDString("开始执行检查...", "MigrateUserGuideCheckHelper_12", "imsc-dmw-platform"));
        getView().setVisible(Boolean.FALSE, "startcheck", "retrycheck");

        // Redraws the check grid and the project status from the project just saved.
        checkRefresh();

    }

    /**
     * dispatch检查task任务
     *
     * @param checkItemIds 检查项的ID
     */
    private String dispatchCheckTask(List<Object> checkItemIds) {

        // The cached task id guards against parallel checks. If a previously dispatched task has
        // not ended, a DmwBizException aborts the start before any new task is created.
        String taskIdOld = getView().getPageCache().get(CHECK_TASKID_CACHE);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在检查中，请先等待执行完成。", "MigrateUserGuideCheckHelper_13", "imsc-dmw-platform"));
        }

        // These parameters go to CheckItemTask: the item ids, the database link, the project and
        // the form ids it needs to load and update the project and check items.
        Map<String, Object> param = new HashMap<>(4);
        param.put("checkitemids", checkItemIds);
        // A database link must be selected on the form; with an empty dblink field the cast value
        // is null and getPkValue throws.
        Object dbLinkId = ((DynamicObject) getModel().getValue("dblink")).getPkValue();
        param.put("dblinkid", dbLinkId);
        param.put("projectid", getProjectId());
        param.put("projectFormId", MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        param.put("checkitemFormId", MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(view));
        param.put("guideFormId", getView().getModel().getDataEntity().getDataEntityType().getName());

        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("检查项检查任务", "MigrateUserGuideCheckHelper_14", "imsc-dmw-platform"),
                CheckItemTask.class.getName(),
                CheckItemTaskClick.class.getName(),
                getView(),
                param);
        // Sets the job's app id to "dmw" before dispatching it.
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The new id is cached right away, so a second click is refused by the guard above while
        // this task runs.
        getView().getPageCache().put(CHECK_TASKID_CACHE, taskId);

        // The job form info is stored as JSON for toBackground. If serialization fails, an empty
        // string is stored, getJobFormInfo then returns null, and toBackground skips adding the
        // task to the background panel.
        String jsonString = "";
        try {
            jsonString = JSON.toJSONString(jobFormInfo);
        } catch (Exception e) {
            logger.error(e);
        }
        getView().getPageCache().put("imsc_jobforminfo", jsonString);
        return taskId;
    }

    /**
     * 弹出提示框
     *
     * @param checkItemIds 检查项ID
     */
    public void promptErrorInfo(List<Long> checkItemIds, String name) {
        // Lists each grid row whose check item id is in checkItemIds, numbered by row position
        // from 1. Example: matches in rows 0 and 2 give two lines, for number 1 and number 3, each
        // naming the given user.
        String title = ResManager.loadKDString("很抱歉，当前有检查项在执行操作中，请稍后再试。", "MigrateUserGuideCheckHelper_15", "imsc-dmw-platform");
        StringBuilder builder = new StringBuilder();
        DynamicObjectCollection checkEntry = getModel().getEntryEntity("checktreeentryentity");
        for (int i = 0; i < checkEntry.size(); i++) {
            DynamicObject checkItem = ((DynamicObject) checkEntry.get(i)).getDynamicObject("checkitem");
            Object checkItemId = checkItem.getPkValue();
            if (checkItemIds.contains(checkItemId)) {
                builder.append(String.format(ResManager.loadKDString("序号%1$s检查项员工信息检查用户%2$s正在执行检查。", "MigrateUserGuideCheckHelper_16", "imsc-dmw-platform"),
                        i + 1,
                        name));
                builder.append('\n');
            }
        }
        MessageBoxOptions options = MessageBoxOptions.OK;
        // Renames button key 2 to an acknowledgement label. The callback id is empty, so closing
        // the box triggers no follow-up handling in this class.
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(2, ResManager.loadKDString("我知道了", "MigrateUserGuideCheckHelper_17", "imsc-dmw-platform"));

        getView().showConfirm(title, builder.toString(), options, null,
                new ConfirmCallBackListener("", getView().getRootControl()), btnNameMaps);
    }

    /**
     * 单项检查
     */
    public void singleCheck() {
        // 从列表中选中检查项，查出对应的ID
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4LZ15+4444IQ");

        // Uses the grid's current row. Its check item id is turned into a Long and sent as a
        // one-element list through the same dispatch-and-save path as a full check.
        int selectRow = getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItemObj = (DynamicObject) model.getValue("checkitem", selectRow);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        List<Object> checkItemIds = Collections.singletonList(checkItemId);
        //下发Task任务
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
    }

    /**
     * 单项忽略
     */
    public void ignoreCheck() {
        // 从列表中选中检查项，查出对应的ID
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4LZ15+4444IQ");

        // Ignoring is refused while a check is running, because the running task could overwrite
        // the ignored status.
        if ("B".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("正在检查中，请在检查执行完成后忽略。",
                    "MigrateUserGuideCheckHelper_18", "imsc-dmw-platform"));
            return;
        }

        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }

        // Restarts the summary bar so it is redrawn after the ignore; setCheckProgressPercent
        // stops it again when no task is running.
        ProgressBar checkProgressShow = (ProgressBar) getView().getControl("check_progressbar_show");
        checkProgressShow.start();

        int selectRow = getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);

        // Writes status E straight to the project's check table for this project and item through
        // parameterized SQL, without an entity save. Only the table name is concatenated, and it
        // comes from the helper, not from user input.
        String tableName = MigrateUserGuideProjectHelper.getMigCheckTableNameByUserGuide(view);
        String sql = "update " + tableName + " set fcheckstatus = ? where fid = ? and fcheckitem = ?";
        DbUtil.execute(DBRoute.of("imsc"), sql,
                new Object[]{new SqlParameter(":fcheckstatus", Types.VARCHAR, "E"),
                        new SqlParameter(":fid", Types.BIGINT, getProjectId()),
                        new SqlParameter(":fcheckitem", Types.BIGINT, checkItem.getPkValue())});

        // Marks the matching rows of the check parameter table as E as well, so the item and its
        // parameters stay consistent.
        String migProject = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        String paramTableName = MigrateUserGuideProjectHelper.getMigCheckParamTableNameByProjectFormId(migProject);
        String paramSql = "update " + paramTableName + " set fcheckstatusvar = ? where fid = ? and fcheckitemvar = ?";
        DbUtil.execute(DBRoute.of("imsc"), paramSql,
                new Object[]{new SqlParameter(":fcheckstatusvar", Types.VARCHAR, "E"),
                        new SqlParameter(":fid", Types.BIGINT, getProjectId()),
                        new SqlParameter(":fcheckitemvar", Types.BIGINT, checkItem.getPkValue())});

        // Reloads the project after the SQL updates, so the E just written is included in the
        // check below.
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection checkEntry = project.getDynamicObjectCollection("checktreeentryentity");

        // The project counts as passed when every row is D (passed) or E (ignored). An empty entry
        // also matches, because allMatch is true for an empty stream.
        boolean needUpdateProjectStatus = checkEntry.stream()
                .allMatch(p -> "D".equals(p.getString("checkstatus"))
                        || "E".equals(p.getString("checkstatus")));

        if (needUpdateProjectStatus) {
            project.set("projectstatus", "D");
            SaveServiceHelper.save(new DynamicObject[]{project});

            // The status is saved on the entity and also pushed to the view, so buttons and tabs
            // follow the new passed state.
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), "D");
        }

        // The grid is refreshed before the log is written; the log then copies its detail values
        // from the model row at selectRow.
        checkRefresh();

        //忽略日志
        saveIgnoreLog(selectRow);

        //刷新待迁移资料信息
        MigrateUserGuideProjectHelper.setMigCountData(getView());

    }

    /**
     * Builds and saves one ignore-log record for the given grid row, taking the project fields
     * from the database and the item and detail fields from the form model. The log number comes
     * from the code rule of the log form, with the project as data. If the save fails or throws,
     * only an error notification is shown; the ignore status already written stays in place.
     */
    private void saveIgnoreLog(int row) {

        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        if (CommonUtils.isNull(project)) {
            return;
        }

        String ignoreFormId = MigrateUserGuideProjectHelper.getIgnoreLogFormIdByUserGuide(view);
        if (StringUtil.isEmpty(ignoreFormId)) {
            return;
        }

        DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", row);

        DynamicObject ignoreLog = new DynamicObject(EntityMetadataCache.getDataEntityType(ignoreFormId));

        DynamicObjectCollection checkEntry = view.getModel().getEntryEntity("checktreeentryentity");

        // The id is taken from the "dmw_ignorelog_eas" sequence whichever form ignoreFormId names.
        long id = DB.genLongId("dmw_ignorelog_eas");
        ignoreLog.set("id", id);
        ignoreLog.set("number", CodeRuleServiceHelper.getNumber(ignoreFormId, project, null));
        ignoreLog.set("checkitemnumber", checkItem.get("number"));
        ignoreLog.set("checkitemname", checkItem.get("name"));
        ignoreLog.set("projectnumber", project.get("number"));
        ignoreLog.set("projectname", project.get("name"));
        ignoreLog.set("checkdetail", ((DynamicObject) checkEntry.get(row)).get("checkdetail"));
        ignoreLog.set("checkdetail_tag", ((DynamicObject) checkEntry.get(row)).get("checkdetail_tag"));

        DynamicObjectCollection checkParams = project.getDynamicObjectCollection("checkparamentry");
        String checkItemId = checkItem.getString("id");
        // Copies the parameter text of the first parameter entry that belongs to this check item;
        // items without parameters leave both fields unset.
        for (DynamicObject checkParam : checkParams) {
            DynamicObject checkItemVar = checkParam.getDynamicObject("checkitemvar");
            if (!checkItemId.equals(checkItemVar.getString("id"))) {
                continue;
            }

            String checkParamTag = checkParam.getString("autoparam_tag");
            String checkParamSub = checkParamTag;
            // The short field keeps at most 50 characters plus "..." and the tag field keeps the
            // full text. Example: an 80-character tag becomes 53 characters in checkparam.
            if (checkParamTag.length() > 50) {
                checkParamSub = checkParamTag.substring(0, 50) + "...";
            }

            ignoreLog.set("checkparam", checkParamSub);
            ignoreLog.set("checkparam_tag", checkParamTag);
            break;
        }
        ignoreLog.set("creator", UserServiceHelper.getCurrentUserId());
        ignoreLog.set("modifytime", new Date());

        try {
            OperationResult result = SaveServiceHelper.saveOperate(ignoreFormId, new DynamicObject[]{ignoreLog}, OperateOption.create());
            if (!result.isSuccess()) {
                String errMsg = CommonUtils.getErrDetail(result);
                getView().showErrorNotification(errMsg);
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 确认转入后台，不继续监听任务
     */
    public void toBackground(MessageBoxClosedEvent messageBoxClosedEvent, String taskId) {
        // Runs only after a Yes answer and with a non-blank task id. Otherwise the page stays open
        // and nothing changes.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (StringUtils.isBlank(taskId)) {
                return;
            }

            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 添加任务到侧边框
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = getJobFormInfo();
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(getView(),
                            Objects.requireNonNull(jobFormInfo),
                            taskInfo);
                    // The subscriber gets the current RequestContext explicitly because it runs on
                    // a pool thread, where this request's context is not available. executeOnce
                    // starts it a single time to follow the task after this page closes.
                    BackgroundTaskSubscriber subscriber =
                            new BackgroundTaskSubscriber(
                                    RequestContext.get(), jobFormInfo, taskId);
                    // 启动订阅者线程
                    ThreadPools.executeOnce(getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            // 清除当前页的标识
            TaskClientProxy.setProgressPageId(taskId, "");
            // 关闭页面
            getView().close();
        }
    }

    /**
     * 检查时候进度条的展示
     *
     * @param progressEvent progressEvent事件
     * @param checkItemIds  检查项ID集合
     */
    public void checkOnProgress(ProgressEvent progressEvent, List<Long> checkItemIds) {
        // 获取进度条和状态
        ProgressBar checkProgressBar = (ProgressBar) getView().getControl("check_progressbarap");
        // Handles each progress event of the detail bar. It queries the task, reports a failure
        // that was not an abort, reloads the project, and then acts on the refreshed project
        // status. A check task id must be present on the model.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);

        // 任务状态检查
        if (checkTask.isFailure()) {
            String status = checkTask.getStatus();

            // An aborted task shows no error here; it is handled in the B branch below, which
            // clears the running rows and releases their locks.
            if (!"ABORTED".equals(status)) {
                Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(checkTask);
                String errorInfo = (String) taskCustomData.get("errorMessage");
                if (StringUtil.isNotEmpty(errorInfo)) {
                    getView().showErrorNotification(errorInfo);
                }
                progressEvent.setProgress(100);
                checkProgressBar.stop();
            }

        }

        Label checkStatusLabel = (Label) getView().getControl("checkstatuslab");
        // The refresh must run before the switch, because the switch reads the project status that
        // checkRefresh has just reloaded from the saved project.
        checkRefresh();
        // 根据状态显示不同的处理逻辑
        switch (getProjectStatus()) {
            case "B":
                // While a check is running, the first tab is disabled so the migration settings
                // cannot be changed in the meantime.
                view.setEnable(Boolean.FALSE, new String[]{"tabpageap1"});
                if (checkTask.isFailure()) {
                    String status = checkTask.getStatus();
                    if ("ABORTED".equals(status)) {
                        // 任务失败，中止
                        abortedErroDeal(checkProgressBar, progressEvent);
                    } else {
                        progressEvent.setProgress(100);
                        // Saves the project as C; the grid and status are redrawn by the next
                        // progress event's checkRefresh, which then takes the default branch.
                        handleErrorTaskStatus(checkTask.getFailureReason(), checkProgressBar);
                        checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform"));
                    }

                } else {
                    boolean isScheduled = StringUtils.equals(checkTask.getStatus(), "SCHEDULED");
                    // A task still in SCHEDULED state more than five minutes after dispatch counts
                    // as a scheduler failure. Example: dispatched 301000 ms ago gives 301000 >
                    // 300000, so it times out.
                    boolean isTimeOut = System.currentTimeMillis() - checkTask.getDispachTime() > FIVE_MINUTES;
                    if (isScheduled && isTimeOut) {
                        progressEvent.setProgress(0);
                        handleScheduleSystemError(checkProgressBar);
                        checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform"));
                    }
                    int progress = checkTask.getProgress();
                    // Progress is capped at 98 while the project is still B, so the bar does not
                    // show complete before the task's final statuses are saved and the project
                    // leaves B.
                    progressEvent.setProgress(progress >= 100 ? 98 : progress);
                    checkStatusLabel.setText(ResManager.loadKDString("检查中", "MigrateUserGuideCheckHelper_0", "imsc-dmw-platform"));
                }
                //获取待迁移项的资料的信息数据
                if (!StringUtils.isEmpty(checkTaskId)) {
                    MigrateUserGuideProjectHelper.tryCallMethod(getView(), "setMigCountData", 3000L);
                }
                break;
            case "D":
                // D: the check passed. Start stays visible, retry is hidden, the pending-migration
                // counts are reloaded and the bar is finished at 100.
                getView().setVisible(Boolean.TRUE, "startcheck");
                getView().setVisible(Boolean.FALSE, "retrycheck");
                MigrateUserGuideProjectHelper.setMigCountData(getView());
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
            default:
                // Any other status, including C after a failure, unlocks the first tab and enables
                // retry before finishing the bar.
                view.setEnable(Boolean.TRUE, new String[]{"tabpageap1"});
                getView().setEnable(Boolean.TRUE, "retrycheck");
                MigrateUserGuideProjectHelper.setMigCountData(getView());
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
        }

        // 更新进度条视图
        getView().updateView("check_progressbarap");
    }

    /**
     * Sets the summary bar to the share of rows that passed (D) or were ignored (E), using integer
     * division. Example: 2 of 3 rows gives 2*100/3 = 66, and an empty grid gives 100. The bar's
     * color is then chosen from projectStatus: one color for C, another for D through H, a third
     * for all others.
     */
    public void setCheckProgressPercent(ProgressEvent progressEvent, String projectStatus) {
        // 统计检查树分录中状态为通过或已忽略的数量
        DynamicObjectCollection checkItemEntrys = getModel().getEntryEntity("checktreeentryentity");
        List<String> passList = new ArrayList<>(8);
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String status = checkItemEntry.getString("checkstatus");
            // Every row must have a non-null checkstatus, because equals is called on the value.
            if (status.equals("D") || status.equals("E")) {
                passList.add(status);
            }
        }

        if (!checkItemEntrys.isEmpty()) {
            int percent = passList.size() * 100 / checkItemEntrys.size();
            progressEvent.setProgress(percent);
        } else {
            progressEvent.setProgress(100);
        }
        // 设置进度条颜色
        Map<String, Object> styleMap = new HashMap<>(2);
        if (projectStatus.equals("C")) {
            styleMap.put("fc", "#FB2323");
        } else if (projectStatus.equals("D") ||
                projectStatus.equals("E") ||
                projectStatus.equals("F") ||
                projectStatus.equals("G") ||
                projectStatus.equals("H")) {
            styleMap.put("fc", "#1BA854");
        } else {
            styleMap.put("fc", "#276FF5");
        }

        getView().updateControlMetadata("check_progressbar_show", styleMap);
        view.updateView("check_progressbar_show");

        // 获得任务状态
        String checkTaskId = (String) getModel().getValue("checktaskid");
        // The task is only queried when an id exists. No id, an ended task or a failed task all
        // stop the summary bar, because there is nothing left to poll.
        TaskInfo checkTask = StringUtils.isEmpty(checkTaskId) ? null : ScheduleServiceHelper.queryTask(checkTaskId);
        checkRefresh();
        if (checkTask == null || checkTask.isTaskEnd() || checkTask.isFailure()) {
            ProgressBar checkProgressShow = (ProgressBar) view.getControl("check_progressbar_show");
            checkProgressShow.stop();
        }
    }

    /**
     * 处理调度服务异常情况
     *
     * @param progressBar ProgressBar控件
     */
    private void handleScheduleSystemError(ProgressBar progressBar) {
        // Reuses the general failure handling with a fixed message saying the task stayed in the
        // planned state; for the check bar this sets the project to C.
        String error = ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。", "MigrateUserGuideCheckHelper_20", "imsc-dmw-platform");
        handleErrorTaskStatus(error, progressBar);
    }

    /**
     * 错误任务处理
     *
     * @param error       错误信息
     * @param progressBar ProgressBar控件
     */
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {

        // Chooses between a check failure and a migration failure by the bar's key. The check bar
        // saves the project as C; any other bar saves it as F. The error is shown and the bar is
        // stopped, but the view is not refreshed here.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);

        if ("check_progressbarap".equals(progressBar.getKey())) {
            getView().showErrorNotification(
                    StringUtil.addPeriodIfMissing(
                            ResManager.loadKDString("检查任务执行失败:%s",
                                    "MigrateUserGuideCheckHelper_21",
                                    "imsc-dmw-platform",
                                    error)));
            project.set("projectstatus", "C");
        } else {
            getView().showErrorNotification(
                    StringUtil.addPeriodIfMissing(
                            String.format(ResManager.loadKDString("迁移任务执行失败:%s",
                                    "MigrateUserGuideCheckHelper_22",
                                    "imsc-dmw-platform"),
                                    error)));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        progressBar.stop();
    }

    /**
     * 中止的错误处理
     *
     * @param progressBar   进度BAR
     * @param progressEvent 进度事件
     */
    private void abortedErroDeal(ProgressBar progressBar, ProgressEvent progressEvent) {
        // Cleans up after an aborted check. Rows still in B or F become C with a termination
        // message, and the project becomes C only if such a row exists. Lock release covers the
        // ids of every check item in the grid, not only the running ones.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }

        List<Long> releaseList = new ArrayList<>(8);
        String checkItemName = "";

        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection checkEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkEntry : checkEntrys) {
            String status = checkEntry.getString("checkstatus");
            DynamicObject checkitem = checkEntry.getDynamicObject("checkitem");
            releaseList.add(checkitem.getLong("id"));
            if ("B".equals(status)
                    || "F".equals(status)) {
                // The entity name passed to doRelease is the one from the last running row found;
                // when no row was running it stays empty.
                checkItemName = checkitem.getDataEntityType().getName();

                checkEntry.set("checkstatus", "C");
                String msg = ResManager.loadKDString("容器重启，状态为终止。",
                        "MigrateUserGuideCheckHelper_23",
                        "imsc-dmw-platform");
                checkEntry.set("checkdetail", msg);
                checkEntry.set("checkdetail_tag", msg);

                project.set("projectstatus", "C");
            }
        }

        // The locks are released before the project is saved.
        BizLocker.create().doRelease(releaseList, checkItemName);
        SaveServiceHelper.save(new DynamicObject[]{project});

        progressEvent.setProgress(100);
        progressBar.stop();

    }


    private Long getProjectId() {
        // Returns 0 when the page cache has no project id. A non-numeric cached value throws
        // NumberFormatException.
        String project = getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return (long) 0;
        }
        return Long.parseLong(project);
    }

    private String getProjectStatus() {
        // Returns null when the status was never cached.
        return getView().getPageCache().get("projectstatus");
    }

    /**
     * 显示迁移日志
     */
    public void viewlog() {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4M/HDY7QQ6KA");
        // Uses the current row of the migration grid. An empty execution id becomes 0, which skips
        // the service call below.
        int rowIndex = getModel().getEntryCurrentRowIndex("migtreeentryentity");
        Object iscSchemeType = getModel().getValue("schemetype", rowIndex);
        String id = (String) getModel().getValue("iscexcutionid", rowIndex);
        long resultId = StringUtils.isEmpty(id) ? 0 : Long.parseLong(id);
        ListShowParameter parameter = new ListShowParameter();

        // A data-copy trigger scheme opens the data copy execution list, filtered to the row's
        // execution id.
        if ("isc_data_copy_trigger".equals(iscSchemeType)) {
            LinkQueryPkIdCollection pkIds = new LinkQueryPkIdCollection();
            pkIds.addLinkQueryPkId(resultId);
            parameter.setLinkQueryPkIdCollection(pkIds);
            parameter.setBillFormId("isc_data_copy_execution");

        } else if ("isc_service_flow".equals(iscSchemeType)) {
            // 执行id不为空，调服务获取实例id，为空用，标准id查询
            List<String> instanceIdList = null;
            // For a service flow with an execution id, asks the iscb IscFlowService for the
            // execution state and reads instanceIdList from its "output" map when that key exists.
            if (resultId > 0) {
                Map<String, Object> execution = (Map<String, Object>) DispatchServiceHelper
                        .invokeBizService("isc",
                                "iscb",
                                "IscFlowService",
                                "getState",
                                new Object[]{resultId});
                Map<String, Object> outputMap = (Map<String, Object>) execution.get("output");
                if (outputMap.containsKey("instanceIdList")) {
                    instanceIdList = (List<String>) outputMap.get("instanceIdList");
                }
            }

            LinkQueryPkIdCollection pkIds = new LinkQueryPkIdCollection();
            // Without instance ids the list falls back to process instances filtered by the
            // execution id (possibly 0). With instance ids it lists the data copy executions whose
            // ids are parsed from those strings.
            if (CommonUtils.isNull(instanceIdList)) {
                pkIds.addLinkQueryPkId(resultId);
                parameter.setBillFormId("isc_sf_proc_inst");
            } else {
                for (String instanceId : instanceIdList) {
                    pkIds.addLinkQueryPkId(Long.parseLong(instanceId));
                }
                parameter.setBillFormId("isc_data_copy_execution");
            }

            parameter.setLinkQueryPkIdCollection(pkIds);
        }
        // The list opens in a new main tab through the bos_list form, with a fixed permission item
        // id.
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPermissionItemId("47150e89000000ac");
        getView().showForm(parameter);
    }

    /**
     * dispatch检查刷新页面
     */
    private void checkRefresh() {
        // Redraws the check step from the saved project. It pushes the check data and the project
        // status to the view, then refreshes the model cache and the check grid. Nothing happens
        // when no project form is configured for the guide.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }

        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        //刷新检查数据
        MigrateUserGuideProjectHelper.setMigrateCheckData(getView(), project);
        //刷新项目状态
        String status = project.getString("projectstatus");
        MigrateUserGuideProjectHelper.setProjectStatus(getView(), status);
        //刷新页面
        getModel().updateCache();
        getView().updateView("checktreeentryentity");
    }

    /**
     * 获取JobFormInfo
     *
     * @return JobFormInfo对象
     */
    private JobFormInfo getJobFormInfo() {
        // Restores the job form info cached by dispatchCheckTask; returns null when nothing usable
        // was cached.
        String str = getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return JSONObject.parseObject(str, JobFormInfo.class);
    }

    private IDataModel getModel() {
        return model;
    }

    private IFormView getView() {
        return view;
    }

}
