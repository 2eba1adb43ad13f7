/*
 * Runs a data-collection file import in the background by driving the platform list import from a
 * server-side page. execute opens a list page whose custom parameters are the job map, dispatches
 * a separate real-time job that runs the platform ImportService against that page, and mirrors
 * that job's progress until it ends. Afterwards the page is closed, the collection status is
 * updated with any error text, and the import job's custom data is copied onto this task. The view
 * and importTaskId fields carry state between execute, dispatchTask and buildJobFormInfo, so the
 * page must be opened before dispatching.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.plugin.formplugin.datacollect.impt.ImportUtil;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @see kd.bos.form.plugin.impt.ImportService
 */
public class DataCollectImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DataCollectImportTask.class);

    private static final String BILL_FORM_ID = "BillFormId";
    private static final String LOG_ID = "logId";

    /**
     * Server-side view of the opened list page; it is set in execute and read by dispatchTask and
     * buildJobFormInfo to build the import job.
     */
    private IFormView view;
    /**
     * Task id of the dispatched import job; dispatchTask sets it, and execute uses it to follow
     * and read that task.
     */
    private String importTaskId;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String formId = (String) map.get(BILL_FORM_ID);
        // Stays 0 when the job map has no logId.
        long logId = 0;
        if (map.containsKey(LOG_ID)) {
            logId = Long.parseLong(map.get(LOG_ID).toString());
        }

        StringBuilder errorInfo = new StringBuilder(); // 可能的导入异常信息
        // Remains null if building or opening the page throws; the close call in finally then runs
        // with a null page id, and any exception it raises is only logged.
        String pageId = null;
        try {
            // 构造参数，使用导入公共方法打开界面
            FormShowParameter formShowParameter4Import = createFormShowParameter4Import(map);
            pageId = openFormView(formId, formShowParameter4Import);
            view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            // 后台分发导入任务，并等待其结束
            dispatchTask();
            // Copies the import task's progress lowered by 5 onto this task, so an import at 100
            // shows as 95 here, along with its description and custom data.
            TaskHandler taskHandler = new TaskHandler(importTaskId, new TaskIf() {
                @Override
                public void ifUpdate(TaskInfo taskInfo) {
                    Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
                    ExecutorService.getInstance().getObjectFactory().getTaskDao()
                            // 当前任务的进度比导入任务的进度少 5
                            .updateProgress(taskId, taskInfo.getProgress() - 5, taskInfo.getDesc(), taskCustomData);
                }
            });
            taskHandler.wait2End();

        } catch (Exception e) {
            logger.error("数据提报文件导入异常", e);
            errorInfo.append(StringUtil.addPeriodIfMissing(String.format(
                    ResManager.loadKDString("导入发生异常，traceId：%1$s，具体错误：%2$s", "DataCollectImportTask_3", "imsc-dmw-platform", new Object[]{}),
                    RequestContext.get().getTraceId(), e.getMessage())));
        } finally {
            try {
                closeFormView(formId, pageId);
            } catch (Exception e) {
                logger.error("数据提报文件导入关闭页面失败", e);
            }
        }

        // 根据导入结果更新状态
        long entryId = 0;
        // The entry id comes from the page when it was opened, otherwise from the job map, and
        // stays 0 when neither has it.
        if (view != null) {
            entryId = CommonUtils.getLongCustomParamValue(view, "entryid");
        } else if (map.get("entryid") != null) {
            // The page custom params are copied from the job parameters, so the job map holds the same value.
            entryId = Long.parseLong(map.get("entryid").toString());
        }
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(entryId, logId, errorInfo);

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(importTaskId);
        // 将导入任务的自定义数据写入当前任务
        ExecutorService.getInstance().getObjectFactory().getTaskDao()
                .updateCustomData(taskId, ScheduleHelper.getTaskCustomData(taskInfo));
    }


    /**
     * 构造导入公共方法需要的 {@link  FormShowParameter }
     */
    private FormShowParameter createFormShowParameter4Import(Map<String, Object> map) {
        String formId = (String) map.get(BILL_FORM_ID);

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setAppId("dmw");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        // The page opened is the bill's list form, taken from its list form config. The bill form
        // id and all job parameters go with it as custom parameters, and dispatchTask and
        // buildJobFormInfo later read logId, Url and listName from there.
        String pageTypeList = listFormConfig.getListFormId();
        listShowParameter.setFormId(pageTypeList);

        listShowParameter.setBillFormId(formId);
        listShowParameter.setCustomParams(map);

        Map<String, Object> importOpMap = ImportUtil.getImportOpInfo(formId);
        // Hands the page the bill's import plugin, derived from its import operation info.
        listShowParameter.setCustomParam("ImportPlugin", ImportUtil.getImportPlugin(importOpMap));

        return listShowParameter;
    }

    private String openFormView(String formId, FormShowParameter parameter) {
        // The config is created for the parameter before the page is invoked. A loadData action on
        // the parameter's page id makes the server create and load the page, and that id is
        // returned for lookup and closing.
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{
                        parameter.getPageId(),
                        "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]", //$NON-NLS-1$ //$NON-NLS-2$
                });
        return parameter.getPageId();
    }

    private void closeFormView(String formId, String pageId) {
        // Closes the page by simulating a click on the close item of its toolbar.
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{
                        pageId,
                        "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]" //$NON-NLS-1$ //$NON-NLS-2$
                });
    }

    private void dispatchTask() {
        Object logId = view.getFormShowParameter().getCustomParam("logId");
        JobFormInfo jobFormInfo = this.buildJobFormInfo(logId);
        // The dispatched job's task id is kept so that execute can wait on it and later read its
        // custom data.
        importTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    /**
     * 构造导入任务的作业信息
     */
    private JobFormInfo buildJobFormInfo(Object logId) {
        JobInfo jobInfo = new JobInfo();

        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(String.format(
                ResManager.loadKDString("导入 - %s", "DataCollectImportTask_2", "imsc-dmw-platform", new Object[]{}),
                (Object) view.getFormShowParameter().getCustomParam("listName")));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        String routeAppId = view.getFormShowParameter().getServiceAppId();
        // The app-specific route "<app>.import" is used when service lookup resolves it to itself,
        // e.g. "dmw.import" for app "dmw". Otherwise the shared "imp-exp" app is used when it is
        // deployed, and if neither applies the page's own app id remains.
        if (StringUtils.isNotBlank(routeAppId)) {
            String subRouteAppId = routeAppId + ".import";
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                routeAppId = subRouteAppId;
            } else if (ServiceLookup.hasDeployedAppId("imp-exp")) {
                routeAppId = "imp-exp";
            }
        }
        logger.info("buildJobFormInfo ---- routeAppId : " + routeAppId);

        jobInfo.setAppId(routeAppId);
        jobInfo.setTaskClassname("kd.bos.form.plugin.impt.ImportService");

        Map<String, Object> params = new HashMap<>(8);
        // The import service receives the request context and the id of the server-side page, so
        // it works on the page opened in execute.
        params.put("requestcontext", RequestContext.get());
        params.put("pageId", view.getPageId());
        params.put("logId", logId);
        params.put(BILL_FORM_ID, view.getFormShowParameter().getCustomParam(BILL_FORM_ID));
        params.put("Url", view.getFormShowParameter().getCustomParam("Url"));
        params.put("imgZipUrl", view.getFormShowParameter().getCustomParam("imgZipUrl"));
        params.put("attZipUrl", view.getFormShowParameter().getCustomParam("attZipUrl"));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(view.getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        // The job form parameters carry every page custom parameter, and logId is put again
        // afterwards so the value read in dispatchTask wins.
        jobFormInfo.getParams().putAll(view.getFormShowParameter().getCustomParams());
        jobFormInfo.getParams().put("logId", logId);

        // The page's own close callback is reused when set; otherwise a default callback class
        // with action id background_actionid is attached.
        if (view.getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack",
                    "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setClickClassName("kd.bos.form.impt.background.ImportTaskClick");

        return jobFormInfo;
    }

}
