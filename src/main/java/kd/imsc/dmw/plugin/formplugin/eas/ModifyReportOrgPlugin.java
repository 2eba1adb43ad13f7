/*
 * Sets the owning company on a batch of reports in one click. The click handler checks that a
 * company was chosen, then loads the reports named by the show parameters. It changes and saves
 * those reports, then tells the opener and closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 指定报表所属公司（dmw_modifyreportorg）：the merged report lists open it with the ids of the
 * selected reports without an owning company (modifyIds) and their entity (reportformid). OK sets
 * the chosen company (org) as orgunitid on those reports, isorgnull false, saves them, returns
 * "success" to the list and closes; without a company it asks for one and changes nothing.
 */
public class ModifyReportOrgPlugin extends AbstractFormPlugin {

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
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without a company, nothing is loaded or saved and the dialog stays open.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表所属公司。",
                    "ModifyReportOrgPlugin_0", "imsc-dmw-platform"));
            return;
        }
        // The platform hands the ids on as a JSON array, the list passes a set: both read alike.
        List<Long> modifyIds = JSON.parseArray(JSON.toJSONString(
                this.getView().getFormShowParameter().getCustomParam("modifyIds")), Long.class);
        String reportFormId = this.getView().getFormShowParameter().getCustomParam("reportformid");
        // Only id, orgunitid and isorgnull are loaded, which is all the save needs to change.
        DynamicObject[] reports = BusinessDataServiceHelper.load(reportFormId, "id,orgunitid,isorgnull",
                new QFilter[]{new QFilter("id", "in", modifyIds)});
        for (DynamicObject report : reports) {
            report.set("orgunitid", org);
            // isorgnull is cleared together with setting the company, so the reports no longer
            // count as having no owning company.
            report.set("isorgnull", false);
        }
        SaveServiceHelper.save(reports);
        // The result is returned before closing, so the opener receives it.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }
}
