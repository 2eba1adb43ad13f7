/*
 * Drives the execution step of a migration guide form: it picks rows from the "migtreeentryentity"
 * entry, dispatches a scheduled migration task, stores the task id and project status, and keeps
 * the progress bars, status label and entry grid in step with the task and the stored project.
 * Each helper wraps one IFormView and its model, and it reads the project id and project status
 * from the page cache keys "existProject" and "projectstatus". The running task id lives in the
 * model field "exectaskid" and in the page cache under MIGRATE_TASKID_CACHE. The start, single and
 * retry actions share one row-selection loop that either collects entry ids for dispatch or stops
 * at a manual row with a confirm box. Progress events poll the scheduler, handle failed, aborted
 * and long-waiting tasks, and rebuild row statuses from the integration engine's execution
 * records; static members open linked pages and recompute a project's status from its rows.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.ShowParameterUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @description 迁移用户引导页面逻辑
 */
public class MigrateUserGuideExcuteHelper {
    /**
     * Callback id given to the OK/Cancel box that migrateToBackgroundConfirm shows when the
     * running task can be moved to the background.
     */
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";
    /**
     * Callback id given to the OK/Cancel box that interruptMigrateConfirm shows before the running
     * task is stopped.
     */
    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";
    /**
     * Page cache key for the id of the last task dispatched from this page; dispatchMigrateTask
     * refuses a new dispatch while the task under this id has not ended.
     */
    private static final String MIGRATE_TASKID_CACHE = "MIGRATE_TASKID_CACHE";
    /**
     * 300000 milliseconds; execOnProgress treats a task still in SCHEDULED state this long after
     * dispatch as a scheduler failure.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * The form this helper acts on; fixed at construction, and every UI call and page cache read
     * goes through it.
     */
    private IFormView view;
    /**
     * Captured once from view.getModel() in the constructor, so it is the model the view held when
     * build was called.
     */
    private IDataModel model;
    private static final String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";
    private static final Log logger = LogFactory.getLog(MigrateUserGuideExcuteHelper.class);

    /**
     * Private so instances come only from build; the model is taken from the view here, not looked
     * up on each call.
     */
    private MigrateUserGuideExcuteHelper(IFormView view) {
        this.view = view;
        this.model = view.getModel();
    }

    /**
     * Creates a fresh helper for the given view; the helper keeps no state beyond the view and its
     * model, so one can be built per event.
     */
    public static MigrateUserGuideExcuteHelper build(IFormView view) {
        return new MigrateUserGuideExcuteHelper(view);
    }

    /**
     * 打开手工执行页面
     *
     * @param selectRow 选中行
     */
    public void openManualPage(int selectRow) {
        // The row at selectRow of the execution entry; its migrate object, manual page reference
        // and manual page parameter decide what is opened.
        DynamicObject migExcuteEntryDynObj = (DynamicObject) getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        DynamicObject migObj = (DynamicObject) migExcuteEntryDynObj.getDynamicObject("migrateobjectexec");
        // A migrate object numbered "AccountViewNew" always opens the bd_account_migrate list in a
        // new main tab, and the configured manual page and its parameters are not read at all.
        if (migObj != null && "AccountViewNew".equals(migObj.getString("number"))) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("bd_account_migrate");
            getView().showForm(showParameter);
            return;
        }
        // The manual page's form id is the number of the "migratemanualpage" reference; an empty
        // result stops here with a tip and nothing is opened.
        String manaulPageFormId = DynamicObjectUtils.getString(migExcuteEntryDynObj.getDynamicObject("migratemanualpage"), "number");
        if (StringUtil.isEmpty(manaulPageFormId)) {
            getView().showTipNotification(ResManager.loadKDString("手工执行页面为空。", "MigrateUserGuideExcuteHelper_0", "imsc-dmw-platform"));
            return;
        }
        // The parameter text is JSON; only its "parametertype" and "filtercondition" keys are read
        // below, and an empty text stops with a tip.
        String manaulPageParam = migExcuteEntryDynObj.getString("migratemanualpageparam");
        if (StringUtil.isEmpty(manaulPageParam)) {
            getView().showTipNotification(ResManager.loadKDString("手工执行页面参数为空。", "MigrateUserGuideExcuteHelper_1", "imsc-dmw-platform"));
            return;
        }
        JSONObject paramJson = JSON.parseObject(manaulPageParam);
        String parameterType = paramJson.getString("parametertype");
        FormShowParameter showParameter = null;
        boolean isEntity = false;
        // The parameter type picks the show parameter class, and isEntity marks the types whose
        // records are queried by key below; Bill and Base types both become a BillShowParameter,
        // and any unknown type falls back to a plain form on the manual page's form id.
        switch (parameterType) {
            case "ListShowParameter":
                showParameter = new ListShowParameter();
                isEntity = true;
                break;
            case "FormShowParameter":
                showParameter = new FormShowParameter();
                break;
            case "BillShowParameter":
            case "BaseShowParameter":
                isEntity = true;
                showParameter = new BillShowParameter();
                break;
            case "ReportShowParameter":
                showParameter = new ReportShowParameter();
                break;
            case "ParameterShowParameter":
                showParameter = new ParameterShowParameter();
                break;
            case "MobileFormShowParameter":
                showParameter = new MobileFormShowParameter();
                break;
            default:
                showParameter = new FormShowParameter();
                showParameter.setFormId(manaulPageFormId);
                break;
        }
        // Starts empty so that types that are not entities keep size zero and are never turned
        // into a list by the key count below.
        List<Object> pkIdList = new ArrayList<>(16);
        String filterConditionStr = paramJson.getString("filtercondition");
        QFilter filter = null;
        // The filter condition is a serialized FilterCondition; FilterBuilder resolves it against
        // the main entity type of the manual page form into one QFilter, which is used both for
        // the key query and as the list filter.
        if (StringUtil.isNotEmpty(filterConditionStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(manaulPageFormId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter();
            filter = filterBuilder.getQFilter();
        }
        if (isEntity) {
            // The last argument is passed as 2; the code below only uses whether the result holds
            // no key, one key or more than one key.
            pkIdList = QueryServiceHelperUtils.queryPrimaryKeys(manaulPageFormId, (filter == null ? null : filter.toArray()), null, 2);
        }
        // More than one matching record always opens a list, whatever the configured type; for
        // example a BillShowParameter whose query returns keys [10, 11] is replaced by a
        // ListShowParameter.
        if (pkIdList.size() > 1) {
            showParameter = new ListShowParameter();
        }

        // A bill parameter with exactly one key opens that record; when CommonUtils.isNull reports
        // the key list, the bill is replaced by a list so the page still opens.
        if (showParameter instanceof BillShowParameter) {
            if (CommonUtils.isNull(pkIdList)) {
                showParameter = new ListShowParameter();
            } else {
                ((BillShowParameter) showParameter).setPkId(pkIdList.get(0));
                showParameter.setFormId(manaulPageFormId);
            }
        }
        // List pages get the filter and the manual page as bill form id, while the form id itself
        // is the list form taken from that form's list configuration.
        if (showParameter instanceof ListShowParameter) {
            if (filter != null) {
                List<QFilter> qFilterList = new ArrayList<>();
                qFilterList.add(filter);
                ((ListShowParameter) showParameter).getListFilterParameter().setQFilters(qFilterList);
            }
            ((ListShowParameter) showParameter).setBillFormId(manaulPageFormId);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(manaulPageFormId);
            showParameter.setFormId(formConfig.getListFormId());
        } else {
            // Every page that is not a list opens on the manual page form in view status, so
            // records are shown but not edited here.
            showParameter.setFormId(manaulPageFormId);
            showParameter.setStatus(OperationStatus.VIEW);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is derived from the form id, root page id and keys, so it is the same for
        // each open of the same target from the same root page.
        showParameter.setPageId(buildNewPageId(manaulPageFormId, pkIdList));
        // The permission item id is passed unchanged with the show parameter.
        showParameter.setPermissionItemId("47150e89000000ac");
        getView().showForm(showParameter);
    }

    /**
     * Joins form id, root page id and keys with a trailing underscore each; the break runs after
     * the append, so at most five keys are added. Example: form "f", root "r", keys [1,2] give
     * "f_r_1_2_"; keys 1 to 7 give "f_r_1_2_3_4_5_".
     */
    private String buildNewPageId(String formId, List<Object> pkIdList) {
        StringBuilder newPageId;
        String rootPageId = getView().getFormShowParameter().getRootPageId();
        newPageId = new StringBuilder();
        newPageId.append(formId).append("_");
        newPageId.append(rootPageId).append("_");
        if (!CommonUtils.isNull(pkIdList)) {
            int index = 0;
            for (Object pkId : pkIdList) {
                newPageId.append(pkId).append("_");
                if (index > 3) break;
                index++;
            }
        }
        return newPageId.toString();
    }

    /**
     * 开始迁移
     */
    public void startMigrateClick(IFormPlugin formPlugin) {
        // The permission check on dmw_migrateproject runs before any state is touched.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        // Clears the manual flag so that only a manual stop in this run sets it back to "1".
        getView().getPageCache().put("param_showmanual", "");
        // Starting is allowed only from project statuses D, F and H; the tip says the project must
        // be check passed, migration failed or migration partly complete.
        if (!"D".equals(this.getProjectStatus()) && !"F".equals(this.getProjectStatus()) && !"H".equals(this.getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("项目状态为检查通过、迁移失败、迁移部分完成才可以开始迁移。", "MigrateUserGuideExcuteHelper_2", "imsc-dmw-platform"));
            return;
        }
        // Eligible rows are in status D, A or E, or are manual rows (execution type "2") in status
        // B. Rows with a start scheme are collected; the first eligible manual row without a
        // scheme is collected and ends the loop, and an eligible row that is neither is skipped.
        // Example: [A with scheme, manual B without scheme, D with scheme] gives two ids and the
        // third row is never reached.
        DynamicObjectCollection migrateItemEntrys = this.getModel().getEntryEntity("migtreeentryentity");
        List<Long> migEntryIds = new ArrayList<>(migrateItemEntrys.size());
        for (DynamicObject migrateItemEntry : migrateItemEntrys) {
            boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
            if ("D".equals(migrateItemEntry.getString("migratestatus")) || "A".equals(migrateItemEntry.getString("migratestatus")) || "E".equals(migrateItemEntry.getString("migratestatus")) || (isManual && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                Object scheme = migrateItemEntry.get("startscheme");
                if (scheme != null) {
                    migEntryIds.add(migrateItemEntry.getLong("id"));
                } else {
                    if (isManual) {
                        migEntryIds.add(migrateItemEntry.getLong("id"));
                        // When the manual row is the first id collected and is in status B,
                        // nothing is dispatched: a Yes/No box naming the object is shown with the
                        // row's seq as custom value and "manualpage" as callback id, and
                        // param_showmanual is set to "1".
                        if (migEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                            String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。", "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                            getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                            getView().getPageCache().put("param_showmanual", "1");
                            return;
                        }
                        break;
                    }
                }
            }
        }
        // All collected ids go out as a batch; an empty list ends in excuteMigTask with a tip and
        // no task.
        excuteMigTask(migEntryIds, "batchMigrate");
    }

    /**
     * 迁移当前选中行
     */
    public void singleMigrate(IFormPlugin formPlugin) {
        // Same permission check and manual flag reset as startMigrateClick.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        getView().getPageCache().put("param_showmanual", "");
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = (DynamicObject) this.getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        DynamicObject scheme = (DynamicObject) entryRowEntity.get("startscheme");
        // The selected row must have a start scheme; without one only a tip is shown.
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除。", "MigrateUserGuideExcuteHelper_4", "imsc-dmw-platform"));
            return;
        }
        DynamicObjectCollection migrateItemEntrys = this.getModel().getEntryEntity("migtreeentryentity");
        List<Long> migEntryIds = new ArrayList<>(migrateItemEntrys.size());
        // Runs the same selection loop as startMigrateClick over all rows; here the collected ids
        // are used only to decide whether a manual B row must be confirmed first, which returns
        // without dispatching.
        for (DynamicObject migrateItemEntry : migrateItemEntrys) {
            boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
            if ("D".equals(migrateItemEntry.getString("migratestatus")) || "A".equals(migrateItemEntry.getString("migratestatus")) || "E".equals(migrateItemEntry.getString("migratestatus")) || (isManual && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                Object schemeObj = migrateItemEntry.get("startscheme");
                if (schemeObj != null) {
                    migEntryIds.add(migrateItemEntry.getLong("id"));
                } else if (isManual) {
                    migEntryIds.add(migrateItemEntry.getLong("id"));
                    if (migEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                        String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。", "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                        getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                        getView().getPageCache().put("param_showmanual", "1");
                        return;
                    }
                    break;
                }
            }
        }
        // Only the selected row's primary key is dispatched, whatever the loop collected, and the
        // method name "singleMigrate" goes into the task parameters.
        long id = (Long) entryRowEntity.getPkValue();
        List<Long> migEntry = Collections.singletonList(id);
        excuteMigTask(migEntry, "singleMigrate");
    }

    /**
     * 将当前选中行标记为完成
     */
    public boolean markComplete() {
        // Marks the current row done with status "G" by a direct SQL update on the project's
        // migration object table, keyed by project id and entry primary key.
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = (DynamicObject) this.getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        // An empty table name returns false before the progress bar starts or any data changes.
        String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);
        if (StringUtil.isEmpty(tableName)) {
            return false;
        }
        // The detail progress bar starts before the update so it reflects the refresh that
        // follows.
        ProgressBar execProgressShow = (ProgressBar) this.getView().getControl("exec_progressbar_show");
        execProgressShow.start();
        String sql = "update " + tableName + " set fmigratestatus = ? where fid = ? and fentryid = ?";
        // Types 12 and -5 are java.sql.Types VARCHAR and BIGINT; the three values bind to the
        // three placeholders in order.
        boolean isSucess = DB.execute(DBRoute.of("imsc"), sql, new Object[]{new SqlParameter(":fmigratestatus", 12, "G"), new SqlParameter(":fid", -5, this.getProjectId()),
                new SqlParameter(":fentryid", -5, entryRowEntity.getPkValue())});
        // Only after a successful update is the project status recomputed from all rows by
        // updateProjectStatus, saved, and shown on the form.
        if (isSucess) {
            DynamicObject project = updateProjectStatus(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
            MigrateUserGuideProjectHelper.setProjectStatus(
                this.getView(),
                project.getString("projectstatus"));

        }
        // The refresh reloads the project and redraws the entry whether the update succeeded or
        // not, so the selected row is set again afterwards.
        refreshExecData();
        this.getView().getModel().setEntryCurrentRowIndex("migtreeentryentity", selectRow);
        return isSucess;
    }

    /**
     * 初始化按钮显隐等动作
     */
    public void migrateInit() {
        // Sets tab, enabled state, progress bar and label from the cached project status; statuses
        // A to D leave the page as it is.
        String execTaskId = (String) this.getModel().getValue("exectaskid");
        ProgressBar execProgressBar = (ProgressBar) this.getView().getControl("exec_progressbarap");
        Label execStatusLabel = (Label) this.getView().getControl("execstatuslab");
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String status = getProjectStatus();
        switch (status) {
            case "A":
            case "B":
            case "C":
            case "D":
                break;
            // Status E shows the execution tab and label "迁移中"; polling of the task's progress
            // starts only when verifyManualEntryMigrateStatus returns false.
            case "E":
                tab.activeTab("tabpageap3");
                this.getView().setEnable(false, new String[]{"retrymigrate", "tabpageap2"});
                MigrateUserGuideInterfaceHelper.setMigrateEnable(view);
                setScopeEnable();
                if (!MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(view)) {
                    execProgressBar.start();
                    setProgress(execProgressBar, execTaskId);
                }
                execStatusLabel.setText(ResManager.loadKDString("迁移中", "MigrateUserGuideExcuteHelper_5", "imsc-dmw-platform"));
                break;
            case "F":
                tab.activeTab("tabpageap3");
                this.getView().setEnable(false, new String[]{"tabpageap2", "migrateinfoflex"});
                MigrateUserGuideInterfaceHelper.setMigrateEnable(view);
                setScopeEnable();
                // Statuses F and H read the task's stored progress from the scheduler, while G
                // sets the bar to 100 without asking the scheduler.
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(ResManager.loadKDString("迁移失败", "MigrateUserGuideExcuteHelper_7", "imsc-dmw-platform"));
                break;
            case "G":
                tab.activeTab("tabpageap4");
                this.getView().setEnable(false, new String[]{"tabpageap2", "migrateinfoflex"});
                MigrateUserGuideInterfaceHelper.setMigrateEnable(view);
                setScopeEnable();
                execProgressBar.setPercent(100);
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "MigrateUserGuideExcuteHelper_6", "imsc-dmw-platform"));
                break;
            case "H":
                tab.activeTab("tabpageap3");
                this.getView().setEnable(false, new String[]{"tabpageap2", "migrateinfoflex"});
                MigrateUserGuideInterfaceHelper.setMigrateEnable(view);
                setScopeEnable();
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "MigrateUserGuideExcuteHelper_6", "imsc-dmw-platform"));
                break;
            default:
                break;
        }
    }

    /**
     * Locks the scope, split and sequence areas once migration has begun, leaving only the
     * advanced settings usable.
     */
    private void setScopeEnable() {
        this.getView().setEnable(false, new String[]{"scopeflex", "splitcontainer", "migsequenceflex"});
        this.getView().setEnable(true, new String[]{"advancedset"});
    }

    /**
     * Progress comes from the scheduler's task record for the given id and is cast to int before
     * it is shown.
     */
    private void setProgress(ProgressBar checkProgressBar, String checkTaskId) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        int progress = (int) taskInfo.getProgress();
        checkProgressBar.setPercent(progress);
    }

    /**
     * 重新执行迁移按钮检查逻辑
     */
    public void retryMigrateClick(IFormPlugin formPlugin) {
        // Same permission check and manual flag reset as the other start actions.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        getView().getPageCache().put("param_showmanual", "");
        // Retry is allowed when the project is in F or H, or when verifyManualEntryMigrateStatus
        // returns true, whatever the project status.
        boolean isExist = MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(view);
        if (!"F".equals(this.getProjectStatus()) && !"H".equals(this.getProjectStatus()) && !isExist) {
            getView().showTipNotification(ResManager.loadKDString("状态为检查通过、迁移失败、迁移部分完成才可以重新迁移。", "MigrateUserGuideExcuteHelper_8", "imsc-dmw-platform"));
            return;
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("migtreeentryentity");
            List<Long> migrateEntryIds = new ArrayList<>(entryEntity.size());
            for (DynamicObject migrateItemEntry : entryEntity) {
                boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
                // Same selection as startMigrateClick, except that rows in status F are also
                // eligible here.
                if ("D".equals(migrateItemEntry.getString("migratestatus")) || "F".equals(migrateItemEntry.getString("migratestatus")) || "A".equals(migrateItemEntry.getString("migratestatus")) || "E".equals(migrateItemEntry.getString("migratestatus")) || (isManual && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                    Object scheme = migrateItemEntry.get("startscheme");
                    if (scheme != null) {
                        migrateEntryIds.add(migrateItemEntry.getLong("id"));
                    } else {
                        if (isManual) {
                            migrateEntryIds.add(migrateItemEntry.getLong("id"));
                            if (migrateEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                                // Before the manual confirm, the current row is moved to this
                                // entry; its seq minus one is used as the row index.
                                this.getView().getModel().setEntryCurrentRowIndex("migtreeentryentity", migrateItemEntry.getInt("seq") - 1);
                                String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。", "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                                getView().getPageCache().put("param_showmanual", "1");
                                return;
                            }
                            break;
                        }
                    }
                }
            }
            // Dispatched as "batchMigrate", the same method name that abortedErroDeal checks
            // before retrying on its own.
            excuteMigTask(migrateEntryIds, "batchMigrate");
        }

    }

    /**
     * 迁移任务执行动作
     *
     * @param migrateEntryIds 迁移单据体ids
     * @param migrateMethod 迁移方法
     */
    private void excuteMigTask(List<Long> migrateEntryIds, String migrateMethod) {
        // An empty id list means no eligible row had a scheme or a manual type, so only a tip is
        // shown and no task starts.
        if (migrateEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除。", "MigrateUserGuideExcuteHelper_4", "imsc-dmw-platform"));
        } else {

            // Before dispatch, each form row's isignoreexistdata value is copied to the stored
            // project row with the same primary key, and the project is saved only if some row
            // matched.
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
            if (StringUtil.isNotEmpty(projectFormId)) {
                DynamicObjectCollection execItemEntryColl = this.getModel().getEntryEntity("migtreeentryentity");
                if (!CommonUtils.isNull(execItemEntryColl)) {
                    DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(this.getProjectId(), projectFormId);
                    DynamicObjectCollection projectExcuteEntrys = project.getDynamicObjectCollection("treeentryentity");
                    boolean isSave = false;
                    for (DynamicObject excuteEntry : execItemEntryColl) {
                        for (DynamicObject projectExcuteEntry : projectExcuteEntrys) {
                            if (projectExcuteEntry.getPkValue().equals(excuteEntry.getPkValue())) {
                                projectExcuteEntry.set("isignoreexistdata", excuteEntry.getBoolean("isignoreexistdata"));
                                isSave = true;
                            }
                        }
                    }
                    if (isSave) {
                        SaveServiceHelper.save(new DynamicObject[]{project});
                    }
                }
            }
            // dispatchMigrateTask throws when an earlier task from this page is still running, so
            // afterStartExecTask, and any status change, happens only after a task was dispatched.
            String taskId = this.dispatchMigrateTask(migrateEntryIds, migrateMethod);
            this.afterStartExecTask(getProjectId(), taskId, migrateEntryIds);
        }
    }

    /**
     * 执行中状态，中止迁移动作
     * @param event 确认框关闭事件
     */
    public void interruptMigrate(MessageBoxClosedEvent event) {
        // Only a Yes answer sends the stop request; row and project statuses are not changed here
        // but in the next progress event.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String execTaskId = (String) this.getModel().getValue("exectaskid");
            ScheduleServiceHelper.stopTask(execTaskId);
            this.getView().showSuccessNotification(ResManager.loadKDString("已发送中止请求。", "MigrateUserGuideExcuteHelper_9", "imsc-dmw-platform"));
        }

    }

    /**
     * 转后台运行按钮动作
     */
    public void migrateToBackgroundConfirm(IFormPlugin formPlugin) {
        // Checks run in order: a task that has ended gets a tip, then a project not in status E
        // gets a tip, and only otherwise is the confirm box shown.
        String checkTaskId = (String) this.getModel().getValue("exectaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        if (checkTask.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "MigrateUserGuideExcuteHelper_10", "imsc-dmw-platform"));
        } else if (!"E".equals(this.getProjectStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("项目状态为迁移中才可以后台运行。", "MigrateUserGuideExcuteHelper_11", "imsc-dmw-platform"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。", "MigrateUserGuideExcuteHelper_12", "imsc-dmw-platform"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MIGRATE_TO_BACKGROUND_CONFIRM, formPlugin));
        }

    }

    /**
     * 中止迁移按钮逻辑
     *
     * @param formPlugin 确认回调插件
     */
    public void interruptMigrateConfirm(IFormPlugin formPlugin) {
        // Empty task id, ended task and project status other than E each end with a tip; only a
        // task that is still running while the project is in E gets the confirm box.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        String execTaskId = (String) this.getModel().getValue("exectaskid");
        if (StringUtil.isEmpty(execTaskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("任务未开始，无需中止。", "MigrateUserGuideExcuteHelper_13", "imsc-dmw-platform"));
        } else {
            TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
            if (execTask.isTaskEnd()) {
                // An ended task whose rows were left mid-run is repaired before the tip is shown.
                this.updateMigrateStatusIfSystemError();
                this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需中止。", "MigrateUserGuideExcuteHelper_14", "imsc-dmw-platform"));
            } else if (!"E".equals(this.getProjectStatus())) {
                this.getView().showTipNotification(ResManager.loadKDString("项目状态为迁移中才可以中止迁移。", "MigrateUserGuideExcuteHelper_15", "imsc-dmw-platform"));
            } else {
                String msg = ResManager.loadKDString("确认要中止迁移执行？", "MigrateUserGuideExcuteHelper_16", "imsc-dmw-platform");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(INTERRUPT_MIGRATE_CONFIRM, formPlugin));
            }
        }
    }

    /**
     * After a task has ended, every non-manual stored row (executetype not "2") still in F or B is
     * reset to D with a service error log; if any row changed, the project is set to F, saved and
     * the page refreshed.
     */
    private void updateMigrateStatusIfSystemError() {

        boolean hasServerError = false;
        DynamicObject project = BusinessDataServiceHelper.loadSingle(this.getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            String executeType = migrateExecEntry.getString("executetype");
            if ("2".equals(executeType)) {
                continue;
            }
            String migrateStatus = migrateExecEntry.getString("migratestatus");
            if ("F".equals(migrateStatus) || "B".equals(migrateStatus)) {
                migrateExecEntry.set("migratestatus", "D");
                migrateExecEntry.set("migratelog", ResManager.loadKDString("服务异常，请重试。", "MigrateUserGuideExcuteHelper_17", "imsc-dmw-platform"));
                hasServerError = true;
            }
        }
        if (hasServerError) {
            project.set("projectstatus", "F");
            SaveServiceHelper.save(new DynamicObject[]{project});
            this.refreshExecData();
        }
    }

    /**
     * 执行任务分发后执行后续动作
     *
     * @param pk 项目id
     * @param taskId 任务id
     * @param migrateEntryIds 迁移行明细id
     */
    private void afterStartExecTask(Long pk, String taskId, List<Long> migrateEntryIds) {
        // Among the stored rows that have a start scheme and whose key is in the dispatched list,
        // the first gets status B and the rest F. Example: ids [5, 7, 9] where 5 and 9 have
        // schemes give 5 B, 9 F, and 7 unchanged.
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(pk, MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        boolean isStart = true;
        int i=0;
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            if (scheme != null && migrateEntryIds.contains(migrateExecEntry.getPkValue())) {
                String status = isStart ? "B" : "F";
                migrateExecEntry.set("migratestatus", status);
                // The form row at the same index i gets the same status, so the stored entry and
                // the form entry are taken to be in the same row order.
                this.getView().getModel().setValue("migratestatus", status, i);
                isStart = false;
            }
            i++;
        }
        // The project becomes E with the new task id before the UI is locked and both progress
        // bars are started from zero.
        project.set("projectstatus", "E");
        project.set("exectaskid", taskId);
        SaveServiceHelper.save(new DynamicObject[]{project});
        this.getView().setEnable(false, new String[]{"tabpageap2", "migrateinfoflex"});
        MigrateUserGuideInterfaceHelper.setMigrateEnable(view);
        ProgressBar execProgressShow = (ProgressBar) this.getView().getControl("exec_progressbar_show");
        execProgressShow.start();
        ProgressBar execProgressBar = (ProgressBar) this.getView().getControl("exec_progressbarap");
        execProgressBar.start();
        execProgressBar.setPercent(0, ResManager.loadKDString("开始执行...", "MigrateUserGuideExcuteHelper_18", "imsc-dmw-platform"));
        // execOnProgress, interruptMigrateConfirm and migrateToBackgroundConfirm all read the task
        // id from this model field.
        this.getModel().setValue("exectaskid", taskId);
        MigrateUserGuideProjectHelper.setProjectStatus(getView(), "E");
    }

    /**
     * 获取迁移执行ids的原状态
     * @param pk 项目id
     * @param migrateEntryIds 迁移行明细id
     * @return 明细id与原迁移状态的映射
     */
    private Map<Long, Object> getMigOldStatus(Long pk, List<Long> migrateEntryIds) {
        // Maps each requested row key to its status before dispatch, for rows that have a start
        // scheme or are manual; the map travels with the task as migOldStatus and is read back in
        // abortedErroDeal to restore rows.
        Map<Long, Object> map = new HashMap<>(16);
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(pk, MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            if (scheme != null || "2".equals(migrateExecEntry.getString("executetype"))) {
                if (migrateEntryIds.contains(migrateExecEntry.getPkValue())) {
                    map.put(migrateExecEntry.getLong("id"), migrateExecEntry.getString("migratestatus"));
                }
            }
        }
        return map;
    }

    /**
     * 分发迁移任务
     *
     * @param migrateEntryIds 迁移分录id 集合
     * @param migrateMethod 迁移方法
     * @return 任务id
     */
    private String dispatchMigrateTask(List<Long> migrateEntryIds, String migrateMethod) {
        // The guard uses the id cached by the previous dispatch from this page: a non-empty id
        // whose task has not ended throws DmwBizException and nothing is dispatched.
        String taskIdOld = (String) getView().getPageCache().get(MIGRATE_TASKID_CACHE);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在迁移中，请先等待执行完成。", "MigrateUserGuideExcuteHelper_19", "imsc-dmw-platform"));
        } else {
            Map<Long, Object> migOldStatus = this.getMigOldStatus(getProjectId(), migrateEntryIds);
            Map<String, Object> param = new HashMap<>(8);
            param.put("migrateEntryIds", migrateEntryIds);
            param.put("migOldStatus", migOldStatus);
            // The dblink field must hold a value here; its primary key goes into the task
            // parameters.
            Object dbLinkId = ((DynamicObject)this.getModel().getValue("dblink")).getPkValue();
            param.put("dblinkid", dbLinkId);
            param.put("projectid", this.getProjectId());
            String migrateModel = (String)this.getModel().getValue("migrationmodel");
            param.put("migratemodel", migrateModel);
            param.put("projectFormId", MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
            // The guide form's entity name is passed so the task knows which guide form started
            // it.
            param.put("guideFormId", getView().getModel().getDataEntity().getDataEntityType().getName());
            String orgNumber =MigrateUserGuideProjectHelper.getOrgNumber(getView());
            List<String> orgNumberArray=MigrateUserGuideProjectHelper.getOrgNumberArray(getView());
            String startPeriod=MigrateUserGuideProjectHelper.getStartPeriod(getView());
            String startDate=MigrateUserGuideProjectHelper.getStartDate(getView());
            param.put("companyNumber",orgNumber);
            param.put("companyNumberArray",orgNumberArray);
            param.put("fromPeriodNumber",startPeriod);
            param.put("fromBillDate",startDate);
            param.put("migrateMethod", migrateMethod);
            // The job runs the named task class with the parameter map, and the click class name
            // is passed along; the app id is set to "dmw" before dispatch.
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("迁移执行任务", "MigrateUserGuideExcuteHelper_20", "imsc-dmw-platform"), "kd.imsc.dmw.plugin.formplugin.schedule.task.MigrateItemTask", "kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick", this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("dmw");
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            // The new task id goes into the page cache for the next duplicate check, and the job
            // info is kept as JSON.
            getView().getPageCache().put(MIGRATE_TASKID_CACHE, taskId);
            getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
            return taskId;
        }
    }

    /**
     * 迁移执行状态进度条
     *
     * @param progressEvent 进度事件
     */
    public void execOnProgress(ProgressEvent progressEvent, IFormPlugin formPlugin) {
        // Handles each progress tick by project status; every branch ends with refreshExecData, so
        // the grid is reloaded on each tick.
        String execTaskId = (String) this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        Label execStatusLabel = (Label) this.getView().getControl("execstatuslab");
        ProgressBar execProgressBar = (ProgressBar) this.getView().getControl("exec_progressbarap");
        switch (this.getProjectStatus()) {
            case "E":
                if (!StringUtils.isEmpty(execTaskId)) {
                    // While migrating, count data is refreshed through tryCallMethod with a 3000
                    // millisecond argument.
                    MigrateUserGuideProjectHelper.tryCallMethod(getView(), "setExecCountData", 3000L);
                    if (execTask.isFailure()) {
                        String status = execTask.getStatus();
                        // An ABORTED task is rebuilt row by row from the engine's records; any
                        // other failure records its reason, sets the project to F and shows the
                        // failure label.
                        if ("ABORTED".equals(status)) {
                            abortedErroDeal( execProgressBar,  progressEvent,  formPlugin,  execTaskId);
                        } else {
                            handleErrorTaskStatus(execTask.getFailureReason(), execProgressBar);
                            execStatusLabel.setText(ResManager.loadKDString("迁移失败", "MigrateUserGuideExcuteHelper_7", "imsc-dmw-platform"));
                        }

                    } else {
                        boolean isScheduled = StringUtils.equals(execTask.getStatus(), "SCHEDULED");
                        // A task still SCHEDULED more than five minutes after dispatch is handled
                        // as a scheduler error, which saves the project as F.
                        boolean isTimeOut = System.currentTimeMillis() - execTask.getDispachTime() > FIVE_MINUTES;
                        if (isScheduled && isTimeOut) {
                            progressEvent.setProgress(100);
                            this.handleScheduleSystemError(execProgressBar);
                        }
                        int progress = execTask.getProgress();
                        // A running task's progress is capped at 98, so the bar does not reach 100
                        // while the project is still E. Example: 100 becomes 98, 40 stays 40.
                        progressEvent.setProgress(progress >= 100 ? 98 : progress);
                        execStatusLabel.setText(ResManager.loadKDString("迁移执行中", "MigrateUserGuideExcuteHelper_21", "imsc-dmw-platform"));
                    }
                    // When verifyManualEntryMigrateStatus returns true the bar is finished and
                    // stopped even though the project is still E.
                    if (MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(view)) {
                        progressEvent.setProgress(100);
                        execProgressBar.stop();
                    }
                }
                break;
            // Failed projects re-enable retry and finish the bar at 100.
            case "F":
                this.getView().setEnable(true, new String[]{"retrymigrate"});
                MigrateUserGuideProjectHelper.setExecCountData(getView());
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            case "G":
            case "H":
                MigrateUserGuideProjectHelper.setExecCountData(getView());
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            case "A":
            case "B":
            case "C":
            case "D":
            // Statuses before migration, and any unknown status, re-enable retry and stop the bar
            // without setting a progress value.
            default:
                this.getView().setEnable(true, new String[]{"retrymigrate"});
                MigrateUserGuideProjectHelper.setExecCountData(getView());
                execProgressBar.stop();
                break;
        }
        this.refreshExecData();

    }

    /**
     * 迁移执行详情展示进度条
     *
     * @param progressEvent 进度事件
     * @param projectStatus 项目状态
     */
    public void setExecProgressPercent(ProgressEvent progressEvent, String projectStatus) {
        // Progress is the share of rows in C or G, using integer division. Example: 3 of 7 rows
        // gives 300 / 7 = 42.
        DynamicObjectCollection execItemEntry = this.getModel().getEntryEntity("migtreeentryentity");
        List<String> passList = new ArrayList<>(8);
        for (DynamicObject checkItemEntry : execItemEntry) {
            String status = checkItemEntry.getString("migratestatus");
            if (status.equals("C") || status.equals("G")) {
                passList.add(status);
            }
        }
        int persent = passList.size() * 100 / execItemEntry.size();
        progressEvent.setProgress(persent);
        Map<String, Object> styleMap = new HashMap<>(2);
        // The bar's font colour depends on the project status: one colour for F, one for G and H,
        // and one for all other statuses.
        if (projectStatus.equals("F")) {
            styleMap.put("fc", "#FB2323");
        } else if (!projectStatus.equals("G") && !projectStatus.equals("H")) {
            styleMap.put("fc", "#276FF5");
        } else {
            styleMap.put("fc", "#1BA854");
        }

        this.getView().updateControlMetadata("exec_progressbar_show", styleMap);
        view.updateView("exec_progressbar_show");
        String execTaskId = (String) this.getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        // The detail bar stops once the task has ended or failed, or when no task id is set.
        if (execTask.isTaskEnd() || execTask.isFailure() || execTaskId.isEmpty()) {
            ProgressBar checkProgressShow = (ProgressBar) view.getControl("exec_progressbar_show");
            checkProgressShow.stop();
        }
        this.refreshExecData();
    }

    /**
     * The bar key picks the outcome: the check bar saves project status C with a check failure
     * message, any other bar saves F with a migration failure message; every call in this class
     * passes the execution bar.
     */
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(this.getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        if ("check_progressbarap".equals(progressBar.getKey())) {
            this.getView().showErrorNotification(StringUtil.addPeriodIfMissing(String.format(ResManager.loadKDString("检查任务执行失败:%s", "MigrateUserGuideExcuteHelper_22", "imsc-dmw-platform"), error)));
            project.set("projectstatus", "C");
        } else {
            this.getView().showErrorNotification(StringUtil.addPeriodIfMissing(String.format(ResManager.loadKDString("迁移任务执行失败：%s", "MigrateUserGuideExcuteHelper_23", "imsc-dmw-platform"), error)));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        progressBar.stop();
    }

    /**
     * 中断处理
     *
     * @param progressBar 执行进度条
     * @param progressEvent 进度事件
     * @param formPlugin 确认回调插件
     * @param execTaskId 执行任务id
     */
    private void abortedErroDeal(ProgressBar progressBar, ProgressEvent progressEvent, IFormPlugin formPlugin, String execTaskId) {
        // The task's stored data holds the parameters given at dispatch; migrateMethod and
        // migOldStatus are read back from it, and both stay empty when the data is empty.
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        String data = execTask.getData();
        String migrateMethod = "";
        Map<String, Object> oldStatus = new HashMap<>(8);
        if (StringUtil.isNotEmpty(data)) {
            Map map = JSONObject.parseObject(data, Map.class);
            migrateMethod = (String)map.get("migrateMethod");
            oldStatus = (Map)map.get("migOldStatus");
        }
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection execEntrys = project.getDynamicObjectCollection("treeentryentity");
        project.getString("exectaskid");
        // execStatus stays "1" only if no row is still running or ended badly; hasDoing records
        // whether any row is still running.
        String execStatus = "1";
        boolean hasDoing = false;
        for (DynamicObject execEntry : execEntrys) {
            //处理正执行的对象
            String status = execEntry.getString("migratestatus");
            // Rows left in B are checked against the engine's execution record for their
            // iscexcutionid, in the data copy table or the service flow instance table depending
            // on the start scheme's entity; a B row without a scheme is left as it is.
            if ("B".equals(status)) {
                Long id = execEntry.getLong("iscexcutionid");
                DynamicObject iscSchemeTypeObj = execEntry.getDynamicObject("startscheme");
                if (iscSchemeTypeObj == null) {
                    continue;
                }
                String iscSchemeType = iscSchemeTypeObj.getDataEntityType().getName();
                if ("isc_data_copy_trigger".equals(iscSchemeType)) {
                    QFilter qFilter = new QFilter("id", "=", id);
                    DynamicObject dataCopy = QueryServiceHelperUtils.queryOne("isc_data_copy_execution", "state", qFilter.toArray());
                    // A missing execution record resets the row to D with a terminated log and
                    // sets the project to F.
                    if (dataCopy == null) {
                        execEntry.set("migratestatus", "D");
                        String msg =ResManager.loadKDString("容器重启，状态为终止。", "MigrateUserGuideCheckHelper_23", "imsc-dmw-platform");
                        execEntry.set("migratelog", msg);
                        project.set("projectstatus", "F");
                        execStatus = "0";
                        continue;
                    }
                    String state = dataCopy.getString("state");
                    // Running states keep the row in B, failed states reset it to D with a log,
                    // state P sets it to E, and S marks it C with the project set to H. The
                    // project status is set by the last row that sets it, so an S row followed by
                    // a failed row ends in F, while the reverse order ends in H.
                    if ("C".equals(state) || "R".equals(state) || "W".equals(state) || "B".equals(state)) {
                        execEntry.set("migratestatus", "B");
                        hasDoing = true;
                        execStatus = "0";
                    }
                    if ("F".equals(state) || "X".equals(state) || "I".equals(state)) {
                        execEntry.set("migratestatus", "D");
                        String msg =ResManager.loadKDString("容器重启，状态为终止。", "MigrateUserGuideCheckHelper_23", "imsc-dmw-platform");
                        execEntry.set("migratelog", msg);
                        project.set("projectstatus", "F");
                        execStatus = "0";
                    }
                    if ("P".equals(state)) {
                        execEntry.set("migratestatus", "E");
                        project.set("projectstatus", "F");
                        execStatus = "0";
                    }
                    if ("S".equals(state)) {
                        execEntry.set("migratestatus", "C");
                        project.set("projectstatus", "H");
                    }
                } else if ("isc_service_flow".equals(iscSchemeType)) {
                    QFilter qFilter = new QFilter("id", "=", id);
                    DynamicObject procInst = QueryServiceHelperUtils.queryOne("isc_sf_proc_inst", "state", qFilter.toArray());
                    if (procInst == null) {
                        execEntry.set("migratestatus", "D");
                        String msg =ResManager.loadKDString("容器重启，状态为终止。", "MigrateUserGuideCheckHelper_23", "imsc-dmw-platform");
                        execEntry.set("migratelog", msg);
                        project.set("projectstatus", "F");
                        execStatus = "0";
                        continue;
                    }
                    String state = procInst.getString("state");
                    // Service flow states map the same way: Created, Waiting and Running keep B;
                    // Failed, Terminated, Ignored and Interrupted reset to D; Complete sets C and
                    // the project H.
                    if ("Created".equals(state) || "Waiting".equals(state) || "Running".equals(state)) {
                        execEntry.set("migratestatus", "B");
                        hasDoing = true;
                        execStatus = "0";
                    }
                    if ("Failed".equals(state) || "Terminated".equals(state) || "Ignored".equals(state) || "Interrupted".equals(state)) {
                        execEntry.set("migratestatus", "D");
                        String msg =ResManager.loadKDString("容器重启，状态为终止。", "MigrateUserGuideCheckHelper_23", "imsc-dmw-platform");
                        execEntry.set("migratelog", msg);
                        project.set("projectstatus", "F");
                        execStatus = "0";
                    }
                    if ("Complete".equals(state)) {
                        execEntry.set("migratestatus", "C");
                        project.set("projectstatus", "H");
                    }

                }

            }
            //失败的执行方案还原原来的状态
            if ("F".equals(status)) {
                // JSON 解析后的键为字符串
                String old = (String)oldStatus.get(String.valueOf(execEntry.getPkValue()));
                // A row that was in F gets back the status it had before dispatch; without a
                // recorded value it stays F with a log, and the project is set to D.
                if (StringUtil.isNotEmpty(old)) {
                    execEntry.set("migratestatus", old);
                } else {
                    execEntry.set("migratestatus", "F");
                    String msg =ResManager.loadKDString("容器重启，状态为终止。", "MigrateUserGuideCheckHelper_23", "imsc-dmw-platform");
                    execEntry.set("migratelog", msg);
                    project.set("projectstatus", "D");
                }
            }
        }
        // All row changes are saved in one project save before the UI is updated.
        SaveServiceHelper.save(new DynamicObject[]{project});
        // Only when no row is still running is the bar finished and the page refreshed; a batch
        // run that ended without any bad row then continues through retryMigrateClick, which needs
        // project status F or H, or a manual entry check that returns true.
        if (!hasDoing) {
            progressEvent.setProgress(100);
            progressBar.stop();
            this.refreshExecData();
            if ("batchMigrate".equals(migrateMethod) && "1".equals(execStatus)) {
                this.retryMigrateClick(formPlugin);
            }

        }

    }

    /**
     * Uses a fixed message about the task waiting in scheduled state and goes through
     * handleErrorTaskStatus, so the project is saved as F and the bar stops.
     */
    private void handleScheduleSystemError(ProgressBar progressBar) {
        String error = ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。", "MigrateUserGuideExcuteHelper_24", "imsc-dmw-platform");
        this.handleErrorTaskStatus(error, progressBar);
    }

    /**
     * 刷新迁移执行状态页面控件及数据
     */
    private void refreshExecData(){
        // Reloads the project from the database, pushes its rows and status into the form, updates
        // the model cache and redraws the entry grid.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(this.getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        String status = project.getString("projectstatus");
        MigrateUserGuideProjectHelper.updateMigrateExecData(getView(), project);
        MigrateUserGuideProjectHelper.setProjectStatus(
            this.getView(),
            status);
        this.getModel().updateCache();
        this.getView().updateView("migtreeentryentity");
    }

    /**
     * Returns 0 when no project id is cached; a cached value that is not a number makes
     * Long.parseLong throw NumberFormatException.
     */
    private Long getProjectId() {
        String project = (String) this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        } else {
            return Long.parseLong(project);
        }
    }

    /**
     * Returns whatever status string was last put in the page cache, and null if none was put.
     */
    private String getProjectStatus() {
        return (String) this.getView().getPageCache().get("projectstatus");
    }

    private IDataModel getModel() {
        return this.model;
    }

    private IFormView getView() {
        return this.view;
    }
    /**
     * Recomputes a project's status from its rows and saves it: any row in B gives E; all rows in
     * C or G give G; at least one success with every other row in A gives H; anything else gives
     * F. Example: [C, A, A] gives H, [C, D] gives F, [A, A] gives F, and an empty entry gives G
     * because 0 equals 0.
     */
    public static DynamicObject updateProjectStatus(long projectId,String projectFormId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
        DynamicObjectCollection execObjects = project.getDynamicObjectCollection("treeentryentity");
        boolean matchResult =execObjects.stream().anyMatch(n-> !"C".equals(n.getString("migratestatus")) && !"G".equals(n.getString("migratestatus")));
        if (matchResult) {
            project.set("projectstatus", "G");
        }
        List<String> successList = new ArrayList<>(16);
        List<String> noStartList = new ArrayList<>(16);
        List<String> migrateInList = new ArrayList<>(16);
        for (DynamicObject dyna : execObjects) {
            String migStatus = dyna.getString("migratestatus");
            if ("C".equals(migStatus) || "G".equals(migStatus)) {
                successList.add(migStatus);
                continue;
            }
            if ("A".equals(migStatus)) {
                noStartList.add(migStatus);
                continue;
            }
            if ("B".equals(migStatus)) {
                migrateInList.add(migStatus);
                continue;
            }
        }
        if (!migrateInList.isEmpty()) {
            project.set("projectstatus", "E");
        } else if (successList.size() == execObjects.size()) {
            project.set("projectstatus", "G");
        } else {
           if(!successList.isEmpty() && (successList.size()+noStartList.size() == execObjects.size())) {
               project.set("projectstatus", "H");
           }else {
               project.set("projectstatus", "F");
           }

        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }


    /**
     * Opens the page named by a row's form id field and page type field, whose field names the
     * caller passes; types are compared ignoring case, and page ids are the caller's page id
     * followed by the form id.
     */
    public static void hyperlinkJump(IFormView formView, int rowIndex, String entryName, String pageIdName, String pageTypeName){
        DynamicObject migExecuteEntryDynObj = (DynamicObject) formView.getModel().getEntryRowEntity(entryName, rowIndex);
        String formId=migExecuteEntryDynObj.getString(pageIdName);
        String pageType=migExecuteEntryDynObj.getString(pageTypeName);
        if ("BaseFormModel".equalsIgnoreCase(pageType) || "BillFormModel".equalsIgnoreCase(pageType)) {
            // The organization view schema form opens as a single bill with a code rule plugin and
            // an extra plugin; every other base or bill form opens as a list.
            if ("bos_org_viewschema_main".equalsIgnoreCase(formId)) {
                BillShowParameter parameter = ShowParameterUtils.getBillShowParameter(formId, formView.getPageId() + formId, ShowType.MainNewTabPage, "kd.bos.form.plugin.CodeRulePlugin", new HashMap());
                parameter.addCustPlugin("kd.bos.org.biz.view.OrgMainDataViewSchemaFormPlugin");
                formView.showForm(parameter);
            } else {
                formView.showForm(ShowParameterUtils.getListShowParameter(formId, formView.getPageId() + formId, ShowType.MainNewTabPage));
            }
        } else if ("DynamicFormModel".equalsIgnoreCase(pageType)) {
            if ("gl_periodclosehome".equalsIgnoreCase(formId)) {
                // 期末关闭主页
                Map<String, Object> configMap = new HashMap<>();
                configMap.put("formId", "gl_periodclosehome");
                configMap.put("orgField", "org");
                configMap.put("mainField", "ismainbook");
                configMap.put("formTypeField", "bookstype");
                configMap.put("appid", "gl");
                configMap.put("periodField", "curperiod");
                configMap.put("subSysFormNum", "bd_accountbooks");
                configMap.put("orgFunId", 10L);
                configMap.put("subSysFormType", "bd_accountbookstype");
                configMap.put("subSysPermissionNum", "gl_periodclosepermission");
                configMap.put("periodTypeField", "periodtype");
                configMap.put("closePeriodApp", "gl");
                formView.showForm(ShowParameterUtils.getFormShowParameter(formId, formView.getPageId() + formId, ShowType.MainNewTabPage, "kd.fi.gl.formplugin.PeriodcloseHomePlugin", configMap));
            } else if ("bos_parameterconsole".equalsIgnoreCase(formId)) {
                // The parameter console row opens bos_param_console with switchToApp set to gl,
                // not the row's own form id.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_param_console");
                showParameter.setCustomParam("switchToApp", "gl");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formView.showForm(showParameter);
            } else {
                formView.showForm(ShowParameterUtils.getFormShowParameter(formId, formView.getPageId() + formId, ShowType.MainNewTabPage));
            }
        } else if ("ReportFormModel".equalsIgnoreCase(pageType)) {
            formView.showForm(ShowParameterUtils.getReportShowParameter(formId, formView.getPageId() + formId, ShowType.MainNewTabPage));
        } else {
            // Page types other than base, bill, dynamic and report forms only get a tip.
            formView.showTipNotification(ResManager.loadKDString("此迁移数据查看类型暂不支持跳转。", "MigrateUserGuideExcuteHelper_26", "imsc-dmw-platform"));
        }
    }

    /**
     * Opens the verification page for the current row's migrate object: one fixed object id opens
     * the dmw_balancecheckdata list; any other id opens the enabled, preset dmw_datacheck_scheme
     * record whose checkobject equals that id, and nothing opens when no such scheme exists.
     */
    public static void executeVerify(IFormView formView) {
        IDataModel dataModel = formView.getModel();
        int rowIndex = dataModel.getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject migObj = (DynamicObject)dataModel.getValue("migrateobjectexec",rowIndex);
        long id = (long) migObj.getLong("id");
        if (id == 1819606256344725504L) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setPageId(formView.getPageId() + "dmw_balancecheckdata");
            parameter.setBillFormId("dmw_balancecheckdata");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formView.showForm(parameter);
        } else {
            QFilter qFilter = new QFilter("checkobject", "=", id);
            qFilter.and("enable", "=", "1");
            qFilter.and("issyspreset", "=", "1");
            DynamicObject scheme = QueryServiceHelperUtils.queryOne("dmw_datacheck_scheme", "id", qFilter.toArray());
            if (scheme != null) {
                long schemeId = scheme.getLong("id");
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("dmw_datacheck_scheme");
                parameter.setPkId(schemeId);
                parameter.setPageId(formView.getPageId() + schemeId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formView.showForm(parameter);
            }
        }

    }

    /**
     * A Yes answer reruns singleMigrate for the current row, which runs the selection loop again
     * and can show the manual confirm once more.
     */
    public void manualExecAgain(MessageBoxClosedEvent event,IFormPlugin formPlugin) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            this.singleMigrate(formPlugin);
        }
    }

}
