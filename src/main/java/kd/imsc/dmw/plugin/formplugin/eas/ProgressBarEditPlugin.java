package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The repair progress page (dmw_exec_progress) the migration guide opens for a one-click repair,
 * with the repair's parameters (projectid, dblinkid, repairIds, checkItemLog, checkitemids,
 * checkitemFormId, row, "taskId" of the repair job): on closing it hands the job ("repair_jobid_cache")
 * and the row back, so the guide reads the repair status from the job.
 */
public class ProgressBarEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> data = new HashMap<>(2);
        data.put("repair_jobid_cache", getView().getFormShowParameter().getCustomParam("taskId"));
        data.put("row", getView().getFormShowParameter().getCustomParam("row"));
        getView().returnDataToParent(data);
    }
}
