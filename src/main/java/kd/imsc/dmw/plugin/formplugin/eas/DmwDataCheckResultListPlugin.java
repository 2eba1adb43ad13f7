/*
 * Guards the list's exportlist operation. It reloads the selected dmw_checkresult records and
 * collects one line per record whose check status is A or B, which the message calls not started
 * or in progress. It then shows all the lines in a single error notification and cancels the
 * export.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

public class DmwDataCheckResultListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("exportlist".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only the primary keys come from the list; the statuses are read fresh through the
            // query.
            Object[] ids = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection entryEntities =
                    QueryServiceHelperUtils.query("dmw_checkresult", "id,number,checkstatus", qFilter.toArray());
            StringBuilder errMsg = new StringBuilder();
            for (DynamicObject entry : entryEntities) {
                if (entry != null) {
                    String status = entry.getString("checkstatus");
                    String number = entry.getString("number");
                    if ("A".equals(status) || "B".equals(status)) {
                        errMsg.append(
                                ResManager.loadKDString("%s：核对状态为未开始或进行中不允许该操作。", "DmwDataCheckResultListPlugin_0",
                                        "imsc-dmw-platform", new Object[]{number})).append('\n');
                    }
                }
            }
            // A single blocked record is enough to cancel the whole export.
            if (errMsg.length() > 0) {
                this.getView().showErrorNotification(errMsg.toString());
                args.setCancel(true);
            }
        }
    }
}
