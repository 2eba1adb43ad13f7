/*
 * Turns a push request into a saved push record and a background job. The OK click reads the
 * report ids and builds the record with one pushing entry per report. It saves the record,
 * collects the saved entry ids and dispatches ReportPushTask with the record id and those entry
 * ids. The task id goes back to the list. Saving must come first, since the job is given the ids
 * of saved rows.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.ReportPushTask;

/**
 * 报表推送确认（dmw_reportconfirm）：the report lists' push opens it with the selected report ids
 * (param_reportpks) and their type (reporttype "1" single, "2" merged). OK creates the push record
 * (dmw_reportpushrecord, one entry per report, all pushing "2"), starts ReportPushTask on it,
 * returns the task id to the list and closes.
 */
public class ReportConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any other control are ignored.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // The platform hands the ids on as a JSON array, the list passes an array: both read alike.
        List<Long> reportIds = JSON.parseArray(JSON.toJSONString(
                this.getView().getFormShowParameter().getCustomParam("param_reportpks")), Long.class);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        record.set("reporttype", this.getView().getFormShowParameter().getCustomParam("reporttype"));
        record.set("pushstatus", "2");
        // Progress starts with none done: three reports give "0/3".
        record.set("pushgrogress", "0/" + reportIds.size());
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        for (Long reportId : reportIds) {
            DynamicObject entry = entries.addNew();
            entry.set("easreportid", reportId);
            // Every entry starts in the same pushing state as the record.
            entry.set("pushsubstatus", "2");
        }
        // The record is saved before the ids are read, so the job receives the ids of the stored
        // record and its entries.
        SaveServiceHelper.save(new DynamicObject[]{record});
        List<Long> entryIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            entryIds.add((Long) entry.getPkValue());
        }
        // The job reads the record and its entries back by these two ids.
        Map<String, Object> params = new HashMap<>(4);
        params.put("pushRecordId", record.getPkValue());
        params.put("pushRecordEntryIdList", entryIds);
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("报表推送任务",
                "ReportConfirmPlugin_0", "imsc-dmw-platform"), ReportPushTask.class.getName(), "", this.getView(), params);
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo);
        // The list receives the task id, not the record id, so it can follow the job.
        this.getView().returnDataToParent(taskId);
        this.getView().close();
    }
}
