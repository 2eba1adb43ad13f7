/*
 * Opens the modal upload form and decides whether an upload may start for a project detail record.
 * showDataUploadPanel passes the collect, bill form, template and organization identifiers to the
 * dmw_fileupload form as custom parameters, and can register a close callback on it.
 * checkCanUpload loads the dmw_projectdetail record and runs its checks in a fixed order. At the
 * first failing check it shows a notification and returns false. The class holds no state, and
 * both methods act only through the view they are given.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 数据上传工具类
 */
public class UploadUtil {

    /**
     * The private constructor throws, so even a reflective attempt to create an instance fails;
     * both methods are static.
     */
    private UploadUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 打开数据上传面板
     * @param view             IFormView
     * @param entityNumber     单据类型
     * @param collectId        收集表ID
     * @param reportOrgId      提报组织ID
     * @param allReportOrgIdList 全部提报组织ID列表
     * @param dataTemplateId   数据模板ID
     * @param callBackClass    回调类
     */
    public static void showDataUploadPanel(IFormView view, String entityNumber, long collectId,
                                           long reportOrgId, List<Long> allReportOrgIdList,
                                           long dataTemplateId, String callBackClass) {
        // The key strings below are what the dmw_fileupload form receives, so renaming a key here
        // changes the data that form gets.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("dmw_fileupload");
        // Modal display keeps the calling form blocked until the upload form closes, which is when
        // any registered close callback is called.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("collectId", collectId);
        formShowParameter.setCustomParam("BillFormId", entityNumber);
        formShowParameter.setCustomParam("datatemplateid", dataTemplateId);
        formShowParameter.setCustomParam("reportorgid",  reportOrgId);
        formShowParameter.setCustomParam("filterOrgIdList", allReportOrgIdList);

        // Without a callback class the form still opens, but the caller is not told when it
        // closes; the action key dataupload lets the callback tell this close apart from others.
        if (StringUtils.isNotEmpty(callBackClass)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(callBackClass, "dataupload"));
        }
        view.showForm(formShowParameter);
    }

    /**
     * 检查是否可以上传
     * @param view           IFormView
     * @param projectDetailId 项目详情数据ID
     * @param reportOrgId    提报组织ID（为0时，不检查提报组织状态）
     * @return 是否可上传
     */
    public static boolean checkCanUpload(IFormView view, long projectDetailId, long reportOrgId) {

        // loadSingle returns null when no record with this id exists, so the user is asked to
        // reopen the page to get a current id.
        DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(projectDetailId, "dmw_projectdetail");
        if (projectDetail == null) {
            String tips = ResManager.loadKDString("找不到对应的收集数据处理的数据，请重新打开页面", "UploadUtil_0", "imsc-dmw-platform");
            view.showErrorNotification(tips);
            return false;
        }
        // 收集项目状态为B（进行中）时才可上传，其余状态不可上传
        DynamicObject collectProjectObj = projectDetail.getDynamicObject("projectid");
        String projectStatus = collectProjectObj.getString("projectstatus");
        // A null status also fails this check, because only the exact value B passes.
        if (!"B".equals(projectStatus)) {
            view.showTipNotification(
                    ResManager.loadKDString("项目状态为进行中才允许数据上传。", "UploadUtil_1", "imsc-dmw-platform"));
            return false;
        }

        // 当前时间如果超过项目截止时间，则不能提报
        Date now = new Date();
        Date endDateTime = projectDetail.getDate("enddatetime");
        // A null end time is treated as no deadline, so this check is skipped; the date pattern
        // for the message comes from resources, so it can be localized.
        if (endDateTime != null && now.after(endDateTime)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "UploadUtil_5", "imsc-dmw-platform"));
            String tips = String.format(
                    ResManager.loadKDString("收集任务截止时间为%s，现已无法提报，请联系收集负责人处理。",
                            "UploadUtil_2", "imsc-dmw-platform"), dateFormat.format(endDateTime));
            view.showTipNotification(tips);
            return false;
        }

        // 检查数据任务分配明细，若分配任务为空，则提示分配任务
        DynamicObjectCollection collectResultColl = projectDetail.getDynamicObjectCollection("collectresultentry");
        if (collectResultColl.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("请先进行任务分配", "UploadUtil_6", "imsc-dmw-platform"));
            return false;
        }

        // 检查所有组织的提报状态，当提报状态全不为1（提报中）时，提示“所有数据均已提报无法再上传文件，请刷新页面重试。”
        boolean existBeginReport = collectResultColl.stream()
                .anyMatch(p -> "1".equals(p.getString("reportstatus")));
        if (!existBeginReport) {
            view.showTipNotification(ResManager.loadKDString("所有数据均已提报无法再上传文件，请刷新页面重试。",
                    "UploadUtil_3", "imsc-dmw-platform"));
            return false;
        }
        // Zero means no specific organization, so passing the project-level checks above is
        // enough.
        if (reportOrgId == 0) {
            return true;
        }
        // 当指定提报组织的提报状态为2（提报完成）时，无法上传文件
        DynamicObject collectResult = collectResultColl.stream()
                .filter(p -> p.getLong("reportorgid_id") == reportOrgId).findFirst()
                .orElseGet(DynamicObject::new);
        String reportStatus = collectResult.getString("reportstatus");
        DynamicObject org = collectResult.getDynamicObject("reportorgid");
        // Only status 2 blocks here; every other status falls through to true. Example: with
        // project status B, the deadline not passed and rows [org 10: 1, org 20: 2], reportOrgId
        // 20 gives false with org 20's name in the message, while reportOrgId 10 gives true.
        if ("2".equals(reportStatus)) {
            String tips = ResManager.loadKDString("提报组织“%1$s”已标记提报完成，无法再上传文件，请先取消标记完成后再操作。",
                    "UploadUtil_4", "imsc-dmw-platform");
            view.showTipNotification(String.format(tips, org.getLocaleString("name").getLocaleValue()));
            return false;
        }

        return true;
    }
}
