/*
 * Runs a modal page that copies data from an EAS database in a background scheduled job and shows
 * the job's progress. The opener supplies custom params (name, sql, countsql, eastablename,
 * xhFields, easFields). Clicking btnok packs these with the chosen dblink and dispatches
 * EasObtainDataTask. It then stores the task id in the page cache under jobId, and onProgress
 * polls the task through that id. The lockmark field is set to true while a job runs, and
 * beforeClosed refuses to close until it is cleared. It is cleared on completion, on failure or
 * when polling throws.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.helper.ProgressHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.EasObtainDataTask;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

//EAS 获取数据页面
public class EasObtainEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener, ProgresssListener {

    private static final String JOB_ID = "jobId";

    private static final Log logger = LogFactory.getLog(EasObtainEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // The page is cancelled when opened without a parent form, because completion later
        // refreshes the parent view.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go to click; any key other than btnok, meaning dblinktest, runs the
        // connection test.
        this.addClickListeners("btnok", "dblinktest");
        BasedataEdit dbLinkEdit = getControl("dblink");
        dbLinkEdit.addBeforeF7SelectListener(this);
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The name custom param becomes the zh_CN caption of btnok through a metadata update.
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");

        Map<String, Object> styleMap = new HashMap<>(8);

        Map<String, Object> nameMap = new HashMap<>(8);
        styleMap.put("text", nameMap);

        nameMap.put("zh_CN", name);
        getView().updateControlMetadata("btnok", styleMap);

        // The progress bar stays hidden until a job is dispatched.
        this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Limits the dblink picker to connections whose database_type is eas.
        QFilter qFilter = new QFilter("database_type", "=", "eas");

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        String controlKey = control.getKey();

        DynamicObject dbLink = (DynamicObject) getModel().getValue("dblink");
        // 如果数据库连接为空
        if (EasQueryHelper.judgeDbLinkIsNull(dbLink, getView())) {
            return;
        }

        // 判断点击事件键名
        if (kd.imsc.dmw.utils.StringUtils.equals("btnok", controlKey)) {
            // lockmark is set before dispatching so the user cannot close the page while the job
            // runs.
            getModel().setValue("lockmark", Boolean.valueOf(true));
            // 显示进度条
            getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
            // 获取eas表名
            String tableName = (String) this.getView().getFormShowParameter().getCustomParam("eastablename");
            // 获取sql
            String sql = (String) this.getView().getFormShowParameter().getCustomParam("sql");
            // 获取countSql 用于查询获取记录总数
            String countSql = (String) this.getView().getFormShowParameter().getCustomParam("countsql");
            //获取dmw表格里面的字段
            String xhFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("xhFields");
            //获取eas表格里面的字段
            String easFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("easFields");
            // 获取EAS数据库连接id
            Long dbLinkId = (Long) dbLink.getPkValue();
            // 任务参数
            Map<String, Object> param = new HashMap<>(8);
            param.put("sql", sql);
            param.put("countsql", countSql);
            param.put("dbLinkId", dbLinkId);
            param.put("eastablename", tableName);
            param.put("xhFields", xhFieldsStr);
            param.put("easFields", easFieldsStr);
            // 生成动态任务
            String name = ResManager.loadKDString("获取EAS数据任务", "EasObtainEditPlugin_4", "imsc-dmw-platform");
            // The task class name and the param map go into the job, and the job is tagged with
            // app id dmw before dispatch.
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(name, EasObtainDataTask.class.getName(), "", this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("dmw");
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            // onProgress reads this cached id, so it must be stored before the bar starts ticking.
            getView().getPageCache().put(JOB_ID, taskId);
            // 进度条
            ProgressBar progressBar = getView().getControl("progressbarap");
            // Resets the finished flag so the two-step completion in onProgress starts fresh for
            // this job.
            ProgressHelper.setFinished(this.getView(), false);
            updateProgress(0, "underway");
            progressBar.setPercent(0);
            progressBar.start();
        } else {
            EasQueryHelper.dbLinkTestClick(dbLink, getView());
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        try {
            ProgressBar progressBar = getView().getControl("progressbarap");
            String taskId = (String) getView().getPageCache().get(JOB_ID);
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The scheduler's progress is used unless the task's custom data carries an Integer
            // "percent", which takes priority.
            int progress = taskInfo.getProgress();
            Map<String, Object> customData = ScheduleHelper.getTaskCustomData(taskInfo);
            if (!CommonUtils.isNull(customData)) {
                Object value = customData.get("percent");
                if (value instanceof Integer) {
                    progress = (Integer) value;
                }
            }
            // Completion takes two ticks. On the first tick at 100 with the flag unset, the flag
            // is set and the bar shows 99. On the next tick at 100 the flag is found, so the bar
            // shows 100, the lock is released, the bar stops and the parent is refreshed.
            if (progress == 100) {
                if (ProgressHelper.isFinished(this.getView())) {
                    evt.setProgress(progress);
                    updateProgress(progress, "success");
                    getView().getModel().setValue("lockmark", Boolean.valueOf(false));

                    // The task's custom "errmsg" is preferred and the scheduler's failure reason
                    // is the fallback; even a finished job shows it if it is non-empty.
                    String errMsg = customData == null || customData.get("errmsg") == null ? taskInfo.getFailureReason() : (String) customData.get("errmsg");
                    if (kd.imsc.dmw.utils.StringUtils.isNotEmpty(errMsg)) {
                        getView().showErrorNotification(errMsg);
                    }
                    progressBar.stop();
                    IFormView parentView = this.getView().getParentView();
                    parentView.invokeOperation("refresh");
                    // Sends the parent's pending refresh action to the client so the parent list
                    // actually updates.
                    this.getView().sendFormAction(parentView);
                } else {
                    ProgressHelper.setFinished(this.getView(), true);
                    evt.setProgress(99);
                    updateProgress(99, "success");
                }
            } else if (taskInfo.isFailure() || taskInfo.isTaskEnd()) {
                evt.setProgress(progress);
                updateProgress(progress, "fail");
                getView().getModel().setValue("lockmark", Boolean.valueOf(false));

                String errMsg = customData == null || customData.get("errmsg") == null ? taskInfo.getFailureReason() : (String) customData.get("errmsg");
                if (kd.imsc.dmw.utils.StringUtils.isNotEmpty(errMsg)) {
                    getView().showErrorNotification(errMsg);
                }
                logger.error(errMsg);
                progressBar.stop();
            } else {
                evt.setProgress(progress);
                updateProgress(progress, "underway");
            }
        } catch (Exception e) {
            // Any error while polling releases the lock so the page can be closed.
            getView().getModel().setValue("lockmark", Boolean.valueOf(false));
            logger.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Boolean lockMark = (Boolean) getModel().getValue("lockmark");
        // Closing is refused while lockmark is true, that is, between dispatch and the end of the
        // job.
        if (Boolean.TRUE.equals(lockMark)) {
            e.setCancel(true);
        }
    }

    /**
     * 更新进度条
     */
    public void updateProgress(int rate, String status) {
        Map<String, Object> styleMap = new HashMap<>(2);
        final String title;
        // The title depends on status and rate; a non-fail status at rate 100 also shows the
        // save-success notice.
        if (!"fail".equals(status)) {
            if (rate == 100) {
                title = ResManager.loadKDString("已完成获取", "EasObtainEditPlugin_2", "imsc-dmw-platform");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EasObtainEditPlugin_0", "imsc-dmw-platform"));
            } else {
                title = ResManager.loadKDString("数据获取中……", "EasObtainEditPlugin_1", "imsc-dmw-platform");
            }

        } else {
            title = ResManager.loadKDString("获取失败或中断，请检查错误。", "EasObtainEditPlugin_3", "imsc-dmw-platform");
        }
        // The status text is shown through the progresstitle field, not through the bar itself.
        getModel().setValue("progresstitle", title);

        getView().updateControlMetadata("progressbarap", styleMap);
    }
}
