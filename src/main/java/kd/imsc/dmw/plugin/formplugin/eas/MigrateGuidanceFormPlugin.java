/*
 * Turns the migration guide page into a hub of shortcut buttons: registerListener subscribes ten
 * button keys, and click routes each key to one of three actions. Two keys open fixed external
 * help pages through the view, six open a generic list of a named entity in a new main tab through
 * openList, and two open a named form through openForm, one modally and one in a new main tab. No
 * state is kept between clicks; each click builds a fresh show parameter.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
* @description 迁移项目向导插件
*/
public class MigrateGuidanceFormPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only these keys raise click events here, so a key must appear both in this list and in
        // the switch below to do anything.
        addClickListeners("miginstruction", "glpatch", "accountconvert", "cashconvert", "generalconvert", "iscdatacopy",
                "isctrigger", "iscserviceflow", "resourcedeploy", "startmigrate");
    }

    @Override
    public void click(EventObject evt) {
        // The base template handles the click first, and the dispatch below then runs for every
        // click.
        super.click(evt);
        // The event source is the clicked control, and its key selects the branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Both help keys open a fixed external page through the view instead of showing a
            // platform form.
            case "miginstruction":
                // 迁移说明按钮
                this.getView()
                        .openUrl(
                                "https://docs.example/knowledge/specialDetail/560828500311912704?category=560848721689030912&id=593115743835467008&type=Knowledge&productLineId=2&lang=zh-CN");
                break;
            case "glpatch":
                // 总账补丁
                this.getView()
                        .openUrl(
                                "https://docs.example/knowledge/specialDetail/560828500311912704?category=560848721689030912&id=695299986472612864&type=Knowledge&productLineId=2&lang=zh-CN");
                break;
            // Each convert and copy key passes only an entity id to openList, so all six lists
            // open the same way in a new main tab.
            case "accountconvert":
                // 科目转换按钮
                openList("dmw_acc_convert");
                break;
            case "cashconvert":
                // 现金流量项目转换按钮
                openList("dmw_cash_convert");
                break;
            case "generalconvert":
                // 通用转换 按钮
                openList("dmw_universal_convert");
                break;
            case "iscdatacopy":
                // 数据拷贝
                openList("isc_data_copy");
                break;
            case "isctrigger":
                // 数据触发
                openList("isc_data_copy_trigger");
                break;
            case "iscserviceflow":
                // 数据流程
                openList("isc_service_flow");
                break;
            // Modal display keeps the guide blocked until the scheme form closes, while
            // startmigrate opens in a separate main tab.
            case "resourcedeploy":
                // 资源部署
                openForm("dmw_guidance_scheme", ShowType.Modal);
                break;
            case "startmigrate":
                // 开始迁移
                openForm("dmw_migrateuserguide_eas", ShowType.MainNewTabPage);
                break;
            // Any other click is ignored.
            default:
                break;
        }
    }

    /**
     * 打开列表页
     *
     * @param formId 列表页id
     */
    private void openList(String formId) {
        // Using bos_list as the form with the entity as bill form id shows the generic list page
        // for that entity.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 打开表单页
     *
     * @param formId 表单页Id
     */
    private void openForm(String formId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The form id is also passed as the custom parameter openPageForm, so the opened form can
        // read which page id it was opened with.
        parameter.setCustomParam("openPageForm", formId);
        parameter.getOpenStyle().setShowType(showType);
        this.getView().showForm(parameter);
    }

}
