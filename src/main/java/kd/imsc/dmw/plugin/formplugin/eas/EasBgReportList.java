/*
 * List plugin for the dmw_bgreport_eas report list, whose report data is stored in the
 * rptdataattachment attachment field. While list rows are packaged, it hides each row's viewreport
 * item in the operation column when attachnum is 0 or less. After an operation runs, it sends
 * viewreport, batch_exportzip and rpt_print to EasReportHelper, which opens, exports or prints the
 * attachments of the current or selected rows.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * eas预算报表列表
 */
public class EasBgReportList extends AbstractListPlugin {

    /**
     * The package-data listener runs as list cells are built, and only cells of the opcolumn
     * operation column are changed. The item list is edited in place per row, so a row with
     * attachnum 0 shows no viewreport item while a row with 3 does.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billlist = (BillList) this.getView().getControl("billlistap");
        billlist.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            if (source instanceof ListOperationColumnDesc) {
                // 操作列key
                String operateColumnKey = ((ListOperationColumnDesc) source).getKey();
                if ("opcolumn".equals(operateColumnKey)) {
                    int attachNum = pkEvent.getRowData().getInt("attachnum");
                    boolean isVisible = attachNum > 0;
                    // The formatted value of an operation column cell is cast to its list of
                    // items, so toggling an item's visibility changes what that row displays.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if ("viewreport".equals(operationColItem.getOperationKey())) {
                            // 根据单据上是否有附件设置查看报表是否可见
                            operationColItem.setVisible(isVisible);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs after the operation itself has completed. viewreport acts on the row under the cursor
     * through getCurrentSelectedRowInfo, while rpt_print and batch_exportzip use all ticked rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case "viewreport":
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_bgreport_eas", "rptdataattachment", this.getView());
                break;
            // 点击批量导出zip按钮
            case "batch_exportzip":
                this.batchExportZip();
                break;
            case "rpt_print":
                // Attachments for all selected ids are fetched in one call as a map keyed by
                // string and passed, with the localized report title, to the PDF export.
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, List<Map<String, Object>>> attachments
                        = AttachmentServiceHelper.getAttachments("dmw_bgreport_eas", ids, "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments,
                        ResManager.loadKDString("EAS预算报表", "EasBgReportList_0",
                                "imsc-dmw-platform", new Object[0]), this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Reads id, number, name, organization and budget scheme for the selected reports to build
     * download file names. Exactly one row goes to singleRptDataExport with its own id and name;
     * two or more rows are collected into an id-to-name map for batchRptDataExport; no rows means
     * nothing is exported.
     */
    private void batchExportZip() {
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        // id、编码、名称、组织、预算方案
        DynamicObjectCollection reportDynObjects = QueryServiceHelperUtils.query("dmw_bgreport_eas",
                "id,number,name,orgunitid,orgunitid.name,bgschemenumber,bgschemename", qFilter.toArray());

        if (reportDynObjects != null && reportDynObjects.size() == 1) {
            String downFileName = EasReportHelper.getBgRptDownFileNameByQuery(reportDynObjects.get(0));
            EasReportHelper.singleRptDataExport(reportDynObjects.get(0).getLong("id"), downFileName,
                    "dmw_bgreport_eas", "rptdataattachment", this.getView());
        } else if (reportDynObjects != null && reportDynObjects.size() > 1) {
            // The map is sized to the row count, and each report id maps to the file name
            // EasReportHelper builds from that row's queried fields.
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjects.size());
            for (DynamicObject reportDynObj : reportDynObjects) {
                downFileNameMap.put(reportDynObj.getLong("id"), EasReportHelper.getBgRptDownFileNameByQuery(reportDynObj));
            }

            EasReportHelper.batchRptDataExport(downFileNameMap,
                    ResManager.loadKDString("EAS预算报表", "EasBgReportList_0",
                            "imsc-dmw-platform", new Object[0]), "dmw_bgreport_eas", "rptdataattachment", this.getView());
        }
    }
}
