/*
 * Drives the list of EAS merged budget reports (entity dmw_mergebgreport_eas). While rows are
 * packaged for display it hides the viewreport item in the operation column for rows with no
 * attachments, and it widens the main-org filter to also include org id 0. After each toolbar
 * operation, afterDoOperation branches on the operation key to view, export, print or assign an
 * owning company. Assigning a company opens the modal dmw_modifyreportorg form with the eligible
 * ids. That form's close callback comes back into closedCallBack under the same action id
 * "modifyreportorg", which shows a notice and refreshes the list.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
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
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * description: eas合并预算报表列表插件
 *
 */
public class EasMergeBgReportList extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        BillList billlist = getView().getControl("billlistap");
        // 监听用户动作 - 隐藏或显示操作列附件下载字段
        //根据特定的规则（附件数量大于0）对某些操作列进行可见性的动态控制
        billlist.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            if (source instanceof ListOperationColumnDesc) {
                String operateColumnKey = ((ListOperationColumnDesc) source).getKey();
                if ("opcolumn".equals(operateColumnKey)) {
                    // 附件数量
                    int attachNum = pkEvent.getRowData().getInt("attachnum");
                    // For example, attachnum 0 hides "view attachment" on that row, while 3 shows
                    // it.
                    boolean isVisible = attachNum > 0;

                    // 操作列下的操作
                    @SuppressWarnings("unchecked")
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
    // 重写父类的setFilter方法，该方法用于设置列表数据的查询范围
    public void setFilter(SetFilterEvent e) {
        // 调用父类的setFilter方法，以确保前置的操作完成
        super.setFilter(e);
        // 获取当前查询的主要组织过滤器，用于限定查询结果的范围
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // 判断主组织过滤器是否存在，并且过滤器针对的是组织单位
        if (mainOrgQFilter != null && "orgunitid".equals(mainOrgQFilter.getProperty())) {
            // 获取组织单位的ID列表
            List<Long> orgIdList = (List<Long>) e.getMainOrgQFilter().getOriginValue();
            // 将组织ID 0L 加入查询范围
            orgIdList.add(0L);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 修改“报表所属公司”
        if ("modifyreportorg".equals(actionId)) {
            // Only a "success" return value triggers the notice and refresh; closing the child
            // form any other way leaves the list as it is.
            if ("success".equals(e.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("指定报表所属公司成功。", "EasMergeBgReportList_1", "imsc-dmw-platform"));
                // Refreshing reloads the rows so the newly assigned company and the isorgnull flag
                // show their current values.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource(); // 获取触发事件的操作信息
        // 获取当前操作的唯一标识, 通过操作按钮的key标识
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // 查看附件
            case "viewreport":
                // viewreport acts on the single focused row rather than on every checked row.
                BillList billList = (BillList) getControl("billlistap");
                ListSelectedRow selectedRow = (ListSelectedRow) billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_mergebgreport_eas", "rptdataattachment", getView());
                break;
            case "batch_exportzip":
                batchExportZip();
                break;
            case "rpt_print":
                // Printing collects the rptdataattachment files of every checked row and hands
                // them to the helper that turns them into a PDF.
                Object[] ids = getSelectedRows().getPrimaryKeyValues();
                Map<String, List<Map<String, Object>>> attachments =
                        AttachmentServiceHelper.getAttachments("dmw_mergebgreport_eas", ids, "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments,
                        ResManager.loadKDString("EAS合并预算报表", "EasMergeBgReportList_0", "imsc-dmw-platform"), getView());
                break;
            // 指定报表所属公司
            case "modifyreportorg":
                // Looks up the orgs where the current user holds this permission item in app dmw
                // for this entity.
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "dmw", "dmw_mergebgreport_eas", "4GHTGZ3ZP26W");
                boolean hasPermission = userHasPermOrgs.hasAllOrgPerm(); // 判断是否有所有公司权限
                if (!userHasPermOrgs.hasAllOrgPerm()) { // 若无所有公司权限, 判断是否有操作权限范围内的公司
                    // Permission is granted if the user has all-org access or the permitted org
                    // collection is not empty.
                    hasPermission = !CommonUtils.isNull(userHasPermOrgs.getHasPermOrgs());
                }
                if (hasPermission) {
                    QFilter qFilter = new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues());
                    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("dmw_mergebgreport_eas", String.join(",", "id", "isorgnull"), qFilter.toArray());
                    // The set starts empty, so if the query returns nothing the isEmpty check
                    // below stops with the tip.
                    Set<Long> modifyIdSet = new HashSet<>(16);
                    if (!CommonUtils.isNull(dynObjColl)) {
                        // 仅“报表所属公司为空”字段值为“是”的数据允许指定报表所属公司
                        //modifyIdSet是所选数据中报表所属公司值为空的数据的ID集合 (可用与修改)
                        modifyIdSet = dynObjColl.stream().filter(o -> o.getBoolean("isorgnull")).map(o -> o.getLong("id")).collect(Collectors.toSet());
                    }
                    if (modifyIdSet.isEmpty()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选数据中的“报表所属公司”值不允许进行指定（仅“报表所属公司为空”字段值为“是”的数据允许指定），请核查。", "EasMergeBgReportList_2", "imsc-dmw-platform")
                        );
                        return;
                    }
                    // Only ids that passed the isorgnull filter reach the child form, so it never
                    // receives rows that already have a company.
                    showModifyReportOrgPage(modifyIdSet);
                } else {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无“EAS合并预算报表”的“指定报表所属公司”权限，请联系管理员。", "EasMergeBgReportList_3", "imsc-dmw-platform")
                    );
                }
            default:
                break;
        }
    }

    // 批量导出
    private void batchExportZip() {
        // One checked row is exported as a single file; several are exported together under the
        // report title; if the query returns no rows, nothing is exported.
        Object[] ids = getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection reportDynObjects = QueryServiceHelperUtils.query("dmw_mergebgreport_eas", "id,number,name,orgtreename,bgschemename,bgschemenumber,rptype,orgunitid,orgmergename", qFilter.toArray());
        if (reportDynObjects != null && reportDynObjects.size() == 1) {
            // The download file name is built from the queried columns, which is why number, name,
            // org and scheme fields are fetched.
            String downFileName = EasReportHelper.getMergeBgRptDownFileName(reportDynObjects.get(0));
            EasReportHelper.singleRptDataExport(reportDynObjects.get(0).getLong("id"), downFileName, "dmw_mergebgreport_eas", "rptdataattachment", getView());
        } else if (reportDynObjects != null && reportDynObjects.size() > 1) {
            // Maps each report id to its own file name so the batch export can name every file
            // inside the bundle.
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjects.size());
            for (DynamicObject reportDynObj : reportDynObjects) {
                downFileNameMap.put(reportDynObj.getLong("id"), EasReportHelper.getMergeBgRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS合并预算报表", "EasMergeBgReportList_0", "imsc-dmw-platform"), "dmw_mergebgreport_eas", "rptdataattachment", getView());
        }
    }

    /**
     * 显示“指定报表所属公司”页面
     *
     * @param modifyIdSet 所选数据中“报表所属公司”值为空的数据的ID集合
     */
    private void showModifyReportOrgPage(Set<Long> modifyIdSet) {
        // Opens the child form in edit mode as a modal dialog, passing the eligible ids and this
        // report entity's form id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_modifyreportorg");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyIds", modifyIdSet);
        parameter.setCustomParam("reportformid", "dmw_mergebgreport_eas");
        // The callback action id must match the "modifyreportorg" check in closedCallBack, or the
        // success notice and refresh never run.
        parameter.setCloseCallBack(new CloseCallBack(this, "modifyreportorg"));
        getView().showForm(parameter);
    }
}
