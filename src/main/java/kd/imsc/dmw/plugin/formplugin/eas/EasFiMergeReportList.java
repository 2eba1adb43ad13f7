/*
 * Runs the list of EAS merged reports. It hides each row's view action when the row has no
 * attachments, widens the org filter to include reports with no owning org, and routes toolbar
 * operations after they run. Viewing, printing and exporting all read the attachments in the
 * rptdataattachment field of dmw_fi_mergereport_eas through EasReportHelper. Assigning an owning
 * org and pushing reports open modal forms whose close-callback action ids come back to
 * closedCallBack, which notifies the user and refreshes the list. Bulk actions work on the primary
 * keys of the selected rows.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * <p>description：EAS合并报表列表插件
 */
public class EasFiMergeReportList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The listener registered here runs while each cell is packaged for display, so the
        // visibility of the view action is decided row by row, not once for the whole list.
        BillList billlist = this.getView().getControl("billlistap");
        // 1、动态控制行级操作是否可见
        billlist.addPackageDataListener((PackageDataEvent pkEvent) -> {
            Object source = pkEvent.getSource();
            //行级操作列
            if (source instanceof ListOperationColumnDesc) {
                String operateColumnKey = ((ListOperationColumnDesc) source).getKey();
                if ("opcolumn".equals(operateColumnKey)) {
                    // A row with attachnum 0 gets its viewreport item hidden, while a row with
                    // attachnum 3 keeps it visible.
                    int attachNum = pkEvent.getRowData().getInt("attachnum");
                    //控制可见
                    boolean isVisible = (attachNum > 0) ? true : false;
                    // For the opcolumn column the format value is the list of action items. Only
                    // the item whose key is viewreport is toggled, and the other items keep their
                    // own visibility.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if ("viewreport".equals(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(isVisible);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The main-org filter can be null, in which case the list is left unfiltered by org and
        // nothing is added.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        //设置所属组织为空的报表，也应该显示
        if (mainOrgQFilter != null && "orgunitid".equals(mainOrgQFilter.getProperty())) {
            List<Long> orgIdList = (List<Long>) e.getMainOrgQFilter().getOriginValue();
            // The org id list inside the filter is changed in place, so [101, 102] becomes [101,
            // 102, 0], and rows whose orgunitid is 0 also match.
            orgIdList.add(0L);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only a "success" return from the assign-org form shows the message and refreshes the
        // list. Any other return, including closing without data, does nothing here.
        if ("modifyreportorg".equals(actionId) && "success".equals(e.getReturnData())) {
            getView().showSuccessNotification(ResManager.loadKDString("指定报表所属公司成功。",
                    "EasFiMergeReportList_1", "imsc-dmw-platform", new Object[0]));
            //刷新
            getView().invokeOperation("refresh");
        } else if ("pushmergereport".equals(actionId)) {
            //刷新
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "viewreport":
                //1、获取当前行数据
                BillList billList = (BillList) this.getControl("billlistap");
                // The current selected row is the row whose view action was clicked, so its single
                // primary key picks the report to open.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_mergereport_eas", "rptdataattachment", this.getView());
                break;
            case "batch_exportzip":
                this.batchExportZip();
                break;
            case "rpt_print":
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                // Attachments for all selected ids are fetched in one call, keyed by id, and then
                // handed to the PDF export under the localized list title.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_mergereport_eas", ids,
                        "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS合并报表",
                        "EasFiMergeReportList_0", "imsc-dmw-platform", new Object[0]), this.getView());
                break;
            case "modifyreportorg":
                //判断当前用户是否有”EAS合并报表“-指定报表所属公司权限
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(),
                        "dmw", "dmw_fi_mergereport_eas", "4GHTGZ3ZP26W");
                // The user is allowed through when they hold the permission for all orgs.
                boolean hasPermission = userHasPermOrgs.hasAllOrgPerm();
                // Without all-org permission, the user is still allowed through when the list of
                // orgs they do hold the permission for is not empty.
                if (!userHasPermOrgs.hasAllOrgPerm()) {
                    hasPermission = !CommonUtils.isNull(userHasPermOrgs.getHasPermOrgs());
                }
                if (hasPermission) {
                    // Only id and isorgnull are read for the selected rows, because those two
                    // fields decide which reports can be assigned.
                    QFilter qFilter = new QFilter("id", "in", this.getSelectedRows().getPrimaryKeyValues());
                    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("dmw_fi_mergereport_eas", String.join(",",
                            "id", "isorgnull"), qFilter.toArray());
                    Set<Long> modifyIdSet = new HashSet<>(16);
                    if (!CommonUtils.isNull(dynObjColl)) {
                        //仅报表所属公司为空（isorgnull=true）的数据允许指定所属公司
                        modifyIdSet = dynObjColl.stream().filter(o -> o.getBoolean("isorgnull")).map(o -> o.getLong("id"))
                                .collect(Collectors.toSet());
                    }
                    // The set is empty when no selected report has isorgnull set, or when the
                    // query returned nothing.
                    if (modifyIdSet.isEmpty()) {
                        //1、如果没有符合条件的值，给予提示
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据中的“报表所属公司”值不允许进行指定（仅【报表所属公司为空】字段值为“是”的数据允许指定），请核查。",
                                "EasFiMergeReportList_2", "imsc-dmw-platform", new Object[0]));
                    } else {
                        //2、有符合条件的值，弹出指定报表所属公司的页面
                        this.showModifyReportOrgPage(modifyIdSet);
                    }
                } else {
                    //3、弹出提示没有权限
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS合并报表”的“指定报表所属公司”权限，请联系管理员。",
                            "EasFiMergeReportList_3", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case "pushmergereport":
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, Object> customParams = new HashMap<>(16);
                customParams.put("param_reportpks", selectIds);
                // Type "2" tells the shared dmw_reportconfirm form that these are merged reports.
                // The financial-report list opens the same form with "1".
                customParams.put("reporttype", "2");
                FormShowParameter formShowParameter = FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
                // This action id must match the "pushmergereport" branch in closedCallBack so that
                // the list refreshes after the form closes.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "pushmergereport"));
                this.getView().showForm(formShowParameter);
                break;
            case "pushreportlog":
                List<QFilter> qFilterList = new ArrayList<>(1);
                // The push record list opens in a new main tab and shows only records whose report
                // type is "2".
                qFilterList.add(new QFilter("reporttype", "=", "2"));
                ListShowParameter listShowParameter = FormUtil.listShowParameter("dmw_reportpushrecord", null,
                        ShowType.MainNewTabPage, null, qFilterList);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 批量导出EAS合并报表的报表文件
     */
    private void batchExportZip() {
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        // Besides id, the query reads the fields that getFiMergeRptDownFileName uses to build each
        // download name.
        DynamicObjectCollection reportDynObjects = QueryServiceHelperUtils.query("dmw_fi_mergereport_eas", "id,number,name,rptype," +
                "orgunitid,reportdate,orgmergename", qFilter.toArray());
        //如果只有单条数据，则直接给予弹窗单文件下载
        if (null != reportDynObjects && reportDynObjects.size() == 1) {
            // A single selected report is downloaded directly as one file, under the name built
            // from its own row.
            String downFileName = EasReportHelper.getFiMergeRptDownFileName(reportDynObjects.get(0));
            EasReportHelper.singleRptDataExport(reportDynObjects.get(0).getLong("id"), downFileName,
                    "dmw_fi_mergereport_eas", "rptdataattachment", this.getView());
        } else if (null != reportDynObjects && reportDynObjects.size() > 1) {
            //否则进入EAS合并报表的压缩下载逻辑
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjects.size());
            // For two or more reports, each id is mapped to its own file name, and the whole map
            // is exported together under the localized title. When the query returns no rows,
            // neither branch runs and nothing is exported.
            for (DynamicObject reportDynObj : reportDynObjects) {
                downFileNameMap.put(reportDynObj.getLong("id"), EasReportHelper.getFiMergeRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS合并报表",
                    "EasFiMergeReportList_0", "imsc-dmw-platform", new Object[0]), "dmw_fi_mergereport_eas",
                    "rptdataattachment", this.getView());
        }
    }

    /**
     * 弹窗页面，指定报表所属公司
     *
     * @param modifyIdSet 需要指定所属公司的EAS合并报表id集合
     */
    private void showModifyReportOrgPage(Set<Long> modifyIdSet) {
        // Opens dmw_modifyreportorg as a modal form in edit status, passing the qualifying ids and
        // this entity's number as custom parameters. The "modifyreportorg" callback returns the
        // form's data to closedCallBack, which only acts on "success".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_modifyreportorg");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyIds", modifyIdSet);
        parameter.setCustomParam("reportformid", "dmw_fi_mergereport_eas");
        parameter.setCloseCallBack(new CloseCallBack(this, "modifyreportorg"));
        this.getView().showForm(parameter);
    }

}
