/*
 * Opens the migration guide when a background job is clicked, passing the job's parameters and the
 * job itself on to it. The target page and the show type depend on whether the dmw app page is
 * open in the main view. The guide receives every job parameter plus a background flag, the form
 * to open and the serialized job.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Opens the migration guide (the form in the job's "guideFormId") on the job's project when a
 * check or migration task is clicked in the background panel: as a tab inside the dmw app page when
 * that page is open, and as a modal otherwise.
 */
public class CheckItemTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        JobFormInfo jobFormInfo = getJobFormInfo();
        // A click with no job info opens nothing.
        if (jobFormInfo == null) {
            return;
        }
        Map<String, Object> params = jobFormInfo.getJobInfo().getParams();
        String guideFormId = (String) params.get("guideFormId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(guideFormId);

        IFormView mainPageView = getMainView();
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        // Falls back to the main view when the task panel has no parent view.
        IFormView showFormView = getParentView();
        if (showFormView == null) {
            showFormView = mainPageView;
        }
        ShowType showType = ShowType.Modal;
        // An open app page takes precedence over the parent view: the guide opens as a tab in that
        // page, and the page is brought to the front.
        if (appPageView != null) {
            showType = ShowType.MainNewTabPage;
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        }
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        // The job's params carry projectid, which the guide opens its project from.
        showParameter.getCustomParams().putAll(params);
        showParameter.getCustomParams().put("frombackgroud", true);
        showParameter.setCustomParam("openPageForm", guideFormId);
        // The page id is built from the project, the parent page and the guide form, so it is the
        // same each time the same project is opened from the same page.
        showParameter.setPageId(params.get("projectid") + showFormView.getPageId() + guideFormId);
        showParameter.setParentPageId(showFormView.getPageId());
        showParameter.setCustomParam("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        mainPageView.showForm(showParameter);
    }
}
