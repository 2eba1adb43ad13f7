/*
 * Opens the dmw_balancecheckguide form of the dmw app when a scheduled job entry is clicked. If
 * the dmw app page is open under the main view, the form opens as a new tab in the app's sub-main
 * tab area with that page as parent; otherwise it opens modally over the parent or main view. The
 * job's parameters, a background flag, the guide tab key and the serialized job info go in as
 * custom parameters.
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

public class BalanceCheckdataTaskClick extends AbstractTaskClick {
    @Override public void click(ClickEventArgs e) {
        super.click(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_balancecheckguide");

        IFormView mainPageView = getMainView();
        // A null result means the dmw app page is not open, so the form keeps the modal show type.
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());

        IFormView showFormView = getParentView();
        if(showFormView==null)
            showFormView = getMainView();

        ShowType showType = ShowType.Modal;
        if(appPageView!=null){
            showType = ShowType.MainNewTabPage;
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        }

        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();

            showParameter.getCustomParams().putAll(params);
            showParameter.getCustomParams().put("frombackgroud", true);
            showParameter.getCustomParams().put("guidecontent", "tabpageap1");
            // Joins taskid, parent page id and form id, so the same task under the same parent
            // always gets the same page id; a missing taskid gives a "null" prefix.
            showParameter.setPageId(params.get("taskid") + showFormView.getPageId() + "dmw_balancecheckguide");
            showParameter.setParentPageId(showFormView.getPageId());
            showParameter.setCustomParam("checkdata_jobforminfo", JSON.toJSONString(jobFormInfo));
        }
        getMainView().showForm(showParameter);
    }

}
