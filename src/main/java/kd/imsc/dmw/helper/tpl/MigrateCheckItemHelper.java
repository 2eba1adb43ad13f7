/*
 * Opens the forms that show or repair a check item's result. Every form receives the CheckItemLog
 * serialized as JSON under CHECK_ITEM_LOG. The two detail forms share getDetailParameter, which
 * opens them modal with CheckDetailEditPlugin attached, and then add their own parameters.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.imsc.dmw.consts.EntityConst;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.plugin.formplugin.eas.CheckDetailEditPlugin;

/**
 * The pages the guide's check step opens on a check item's result. Each gets the result as JSON
 * in the custom parameter "checkItemLog".
 */
public class MigrateCheckItemHelper {

    private static final String CHECK_ITEM_LOG = "checkItemLog";

    private MigrateCheckItemHelper() {
    }

    /**
     * Opens the check item's repair page of this system (repairPage) in a new tab.
     */
    public static void openXhFixPage(IFormView view, String repairPage, CheckItemLog checkItemLog) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(repairPage);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The log is passed as JSON text, not as an object.
        parameter.setCustomParam(CHECK_ITEM_LOG, JSON.toJSONString(checkItemLog));
        view.showForm(parameter);
    }

    /**
     * Opens the detail of the result of the check entry's row (dmw_check_detail): the rows to fix
     * and the entry's full check message (errmsg).
     */
    public static void openCheckDetailPage(IFormView view, CheckItemLog checkItemLog, int row) {
        FormShowParameter parameter = getDetailParameter(EntityConst.DMW_CHECK_DETAIL, checkItemLog);
        // The message is read from the checkdetail_tag field at the given entry row of the calling
        // view's model.
        parameter.setCustomParam("errmsg", view.getModel().getValue("checkdetail_tag", row));
        view.showForm(parameter);
    }

    /**
     * Opens the page of the rows to fix in the source system (dmw_hand_fix), with the source link
     * (dblinkid) and the check item form (checkitemFormId); its message is the result's.
     */
    public static void openHandFixPage(IFormView view, CheckItemLog checkItemLog, long dbLinkId, String checkItemFormId) {
        FormShowParameter parameter = getDetailParameter(EntityConst.DMW_HAND_FIX, checkItemLog);
        // Unlike the detail page, this form takes its message from the log's validation info
        // rather than from the view.
        parameter.setCustomParam("errmsg", checkItemLog.getValidateInfo());
        parameter.setCustomParam("dblinkid", dbLinkId);
        parameter.setCustomParam("checkitemFormId", checkItemFormId);
        view.showForm(parameter);
    }

    private static FormShowParameter getDetailParameter(String formId, CheckItemLog checkItemLog) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Both detail pages open modal over the calling page.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(CHECK_ITEM_LOG, JSON.toJSONString(checkItemLog));
        // The plugin is attached here by class name, so both detail forms run it.
        parameter.addCustPlugin(CheckDetailEditPlugin.class.getName());
        return parameter;
    }
}
