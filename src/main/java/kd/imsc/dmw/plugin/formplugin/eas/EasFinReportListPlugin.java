/*
 * Runs the list of EAS financial reports. It hides a row's view action when the row has no
 * attachments and routes toolbar operations after they run. View, print and download read the
 * attachmentpanelap field of dmw_fi_report_eas through EasReportHelper. Pushing opens the shared
 * confirmation form with report type "1", and its close callback brings control back to
 * closedCallBack to refresh the list.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * <p>description：EAS系统财务报表列表插件
 */
public class EasFinReportListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Each row's viewreport item is shown only when the row's attachnum is above 0. For
        // example, 0 hides it and 2 shows it, and other action items are left untouched.
        BillList billlist = (BillList) this.getView().getControl("billlistap");
        // 1、动态控制行级操作是否可见
        billlist.addPackageDataListener((PackageDataEvent pkEvent) -> {
            Object source = pkEvent.getSource();
            //行级操作列
            if (source instanceof ListOperationColumnDesc) {
                String operateColumnKey = ((ListOperationColumnDesc) source).getKey();
                if ("opcolumn".equals(operateColumnKey)) {
                    int attachNum = pkEvent.getRowData().getInt("attachnum");
                    //控制可见
                    boolean isVisible = (attachNum > 0) ? true : false;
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
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the push confirmation form triggers a refresh. Any other callback id is ignored.
        if ("pushfireport".equals(actionId)) {
            //刷新
            this.getView().invokeOperation("refresh");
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
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                // Attachments are read from attachmentpanelap, which is a different field from the
                // rptdataattachment field the merged-report list uses.
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_report_eas", "attachmentpanelap", this.getView());
                break;
            case "download_report":
                this.batchExportZip();
                break;
            case "print_report":
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                // Attachments for every selected id are fetched in one call, keyed by id, and
                // exported to PDF under the localized title.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", ids,
                        "attachmentpanelap", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS财务报表",
                        "EasFinReportListPlugin_0", "imsc-dmw-platform", new Object[0]), this.getView());
                break;
            case "pushfireport":
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, Object> customParams = new HashMap<>(16);
                customParams.put("param_reportpks", selectIds);
                // Type "1" tells dmw_reportconfirm that these are financial reports. The
                // merged-report list sends "2" for the same form.
                customParams.put("reporttype", "1");
                FormShowParameter formShowParameter = FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
                // The callback id "pushfireport" must match the check in closedCallBack, or the
                // list will not refresh after pushing.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "pushfireport"));
                this.getView().showForm(formShowParameter);
                break;
            case "pushreportlog":
                List<QFilter> qFilterList = new ArrayList<>(1);
                // The push record list shows only records whose report type is "1".
                qFilterList.add(new QFilter("reporttype", "=", "1"));
                ListShowParameter listShowParameter = FormUtil.listShowParameter("dmw_reportpushrecord", null,
                        ShowType.MainNewTabPage, null, qFilterList);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 批量导出EAS财务报表的报表文件
     */
    private void batchExportZip() {
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        // The org number and name are read through the org reference, along with the report time,
        // so that getFiRptDownFileNameByQuery can build each file name.
        DynamicObjectCollection reportDynObjects = QueryServiceHelperUtils.query("dmw_fi_report_eas", "id,number,name,org," +
                "org.number,org.name,reporttime", qFilter.toArray());
        //如果只有单条数据，则直接给予弹窗单文件下载
        if (null != reportDynObjects && reportDynObjects.size() == 1) {
            // One selected report is downloaded as a single file. When the query returns no rows,
            // neither branch runs and nothing is exported.
            String downFileName = EasReportHelper.getFiRptDownFileNameByQuery(reportDynObjects.get(0));
            EasReportHelper.singleRptDataExport(reportDynObjects.get(0).getLong("id"), downFileName,
                    "dmw_fi_report_eas", "attachmentpanelap", this.getView());
        } else if (null != reportDynObjects && reportDynObjects.size() > 1) {
            //否则进入EAS财务报表的压缩下载逻辑
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjects.size());
            // For several reports, each id is mapped to its own file name, so every file in the
            // archive can be named separately.
            for (DynamicObject reportDynObj : reportDynObjects) {
                downFileNameMap.put(reportDynObj.getLong("id"), EasReportHelper.getFiRptDownFileNameByQuery(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS财务报表",
                    "EasFinReportListPlugin_0", "imsc-dmw-platform", new Object[0]), "dmw_fi_report_eas",
                    "attachmentpanelap", this.getView());
        }
    }

}
