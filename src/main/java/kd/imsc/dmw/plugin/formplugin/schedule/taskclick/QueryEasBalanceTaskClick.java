/*
 * Opens the dmw_balancecheckguide form of the dmw app when a balance query job entry is clicked.
 * It opens as a new tab beside the dmw app page when that page exists, and modally otherwise. The
 * job's parameters are passed in, the guide tab "tabpageap" is selected, and the serialized job
 * info is stored under balance_jobforminfo.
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

public class QueryEasBalanceTaskClick extends AbstractTaskClick {
    @Override public void click(ClickEventArgs e) {
        super.click(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_balancecheckguide");

        IFormView mainPageView = getMainView();
        // A null result means the dmw app page is not open, so the form stays modal over the
        // parent or main view.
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
            showParameter.getCustomParams().put("guidecontent", "tabpageap");
            // Uses balancetaskid rather than taskid, so each balance task under a given parent
            // maps to one page id; a missing key gives a "null" prefix.
            showParameter.setPageId(params.get("balancetaskid") + showFormView.getPageId() + "dmw_balancecheckguide");
            showParameter.setParentPageId(showFormView.getPageId());
            showParameter.setCustomParam("balance_jobforminfo", JSON.toJSONString(jobFormInfo));
        }
        getMainView().showForm(showParameter);

    }
}
