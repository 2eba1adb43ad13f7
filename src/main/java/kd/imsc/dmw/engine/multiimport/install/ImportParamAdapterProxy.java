/*
 * Drives a form's list page without a browser. createFormShowParamForImport builds the list
 * parameter. openFormView registers that parameter's config and asks the form service to run
 * loadData on its page id, which it returns. closeFormView later sends the toolbar close click to
 * that page id. The calls go in the order create, open, close, and both service dispatches are
 * routed by formId.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.web.DispatchServiceHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.impt.ImportUtil;

/**
 * Opens and closes the platform's import on a form's list page in the background, the way the
 * list's own import button does.
 */
public class ImportParamAdapterProxy {

    private ImportParamAdapterProxy() {
    }

    /**
     * The list page parameter of an import into formId: the bill form, its app and name, the
     * import plug-in and the excel parameters (KeyFields, OverrideEntry, Type). Null without a
     * list page.
     *
     * @param formId      单据标识
     * @param pageType    列表页面标识
     * @param excelParams 导入参数
     * @return 列表页面参数
     */
    public static FormShowParameter createFormShowParamForImport(String formId, String pageType,
            Map<String, String> excelParams) {
        if (StringUtils.isEmpty(pageType)) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(pageType);
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The excel parameters are copied in first, so the fixed keys set below (BillFormId,
        // ServiceAppId, ListName, ImportPlugin) overwrite any same-named entries from excelParams.
        parameter.getCustomParams().putAll(excelParams);
        parameter.setCustomParam("BillFormId", formId);
        parameter.setCustomParam("ServiceAppId", parameter.getServiceAppId());
        // The display name comes from formId's entity metadata; String.valueOf turns a null name
        // into the text "null" instead of throwing.
        parameter.setCustomParam("ListName",
                String.valueOf(EntityMetadataCache.getDataEntityType(formId).getDisplayName()));
        parameter.setCustomParam("ImportPlugin", ImportUtil.getImportPlugin(ImportUtil.getImportOpInfo(formId)));
        return parameter;
    }

    /**
     * 后台打开页面
     *
     * @param formId    单据标识
     * @param parameter 页面参数
     * @return 页面ID
     */
    public static String openFormView(String formId, FormShowParameter parameter) {
        // The config is created under the parameter's page id before the service call, because the
        // loadData action below is dispatched to that page id.
        FormConfigFactory.createConfig(parameter);
        // One action with an empty key calls loadData on the form itself, with no arguments and no
        // posted data.
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{
                        parameter.getPageId(),
                        "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]",
                });
        return parameter.getPageId();
    }

    /**
     * 关闭后台打开的页面
     *
     * @param formId 单据标识
     * @param pageId 页面ID
     */
    public static void closeFormView(String formId, String pageId) {
        // Sends a click on item tblclose of toolbar toolbarap, the same action the close button
        // sends, so the background page is closed.
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{
                        pageId,
                        "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]",
                });
    }
}
