/*
 * Starts or resumes a repair job and follows it with a progress bar until the job ends.
 * afterBindData dispatches the job unless a task id was passed in, keeps the id in the page cache
 * and starts the bar. The bar then calls onProgress, which reads the job's state by that id. Once
 * the job has ended, onProgress stops the bar, returns the result and closes the page. The page
 * cache carries the id from the first step to every later progress call.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.RepairTask;
import kd.imsc.dmw.utils.StringUtil;

/**
 * The repair progress page (dmw_exec_progress) the migration guide opens for a one-click repair,
 * with the repair's parameters (projectid, dblinkid, repairIds, checkresult, checkdetail,
 * checkItemLog, checkitemids, checkitemFormId, row; "taskId" of a repair job already running, empty
 * for a new one): it starts the repair job, its bar follows the job, and when the job ends it hands
 * the job ("repair_jobid_cache") and the row back to the guide, which reads the repair status from
 * the job.
 */
public class ProgressBarEditPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS_BAR = "progressbarap";

    private static final String TASK_ID = "taskId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String taskId = getView().getFormShowParameter().getCustomParam(TASK_ID);
        if (StringUtil.isEmpty(taskId)) {
            // The job gets a copy of all show parameters except taskId, so an empty taskId is not
            // passed on to the repair.
            Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
            params.remove(TASK_ID);
            // The dispatched job's id replaces the empty one, so both branches continue with the
            // id of a job to follow.
            taskId = ScheduleServiceHelper.dispatch(ScheduleHelper.buildJobFormInfo(ResManager.loadKDString(
                    "检查项修复任务", "ProgressBarEditPlugin_0", "imsc-dmw-platform"), RepairTask.class.getName(), "",
                    getView(), params));
        }
        getPageCache().put(TASK_ID, taskId);
        ProgressBar progressBar = getControl(PROGRESS_BAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getPageCache().get(TASK_ID);
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        // The bar shows the job's own progress on every call, including the last one.
        e.setProgress(task.getProgress());
        if (task.isTaskEnd()) {
            ProgressBar progressBar = getControl(PROGRESS_BAR);
            progressBar.stop();
            Map<String, Object> data = new HashMap<>(2);
            data.put("repair_jobid_cache", taskId);
            // row tells the guide which check row the result is for.
            data.put("row", getView().getFormShowParameter().getCustomParam("row"));
            getView().returnDataToParent(data);
            getView().close();
        }
    }
}
