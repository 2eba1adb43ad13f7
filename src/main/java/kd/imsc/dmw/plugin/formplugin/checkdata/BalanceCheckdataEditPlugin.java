/*
 * Shows one balance check record and lets the user jump to its paired record. Before the form
 * opens, it checks the current user's permission on the dmw_balancecheckdata entity and cancels
 * opening if that check fails. After data binding, it retitles the flexpanelap panel according to
 * the iscontainassgrp flag. The containaccount operation follows this record's srcbillid to its
 * source record. The containassgrp operation goes the other way and looks for a record whose
 * srcbillid equals this record's id. Both then open the found record read-only through
 * showCheckdataBillForm.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * 科目余额核对数据编辑插件
 */
public class BalanceCheckdataEditPlugin extends AbstractImbdBillPlugin {
    private static final String OP_CONTAINASSGRP = "containassgrp";
    private static final String OP_CONTAINACCOUNT = "containaccount";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态设置标题
        String text = ResManager.loadKDString("科目余额核对数据", "BalanceCheckdataEditPlugin_0", "imsc-dmw-platform");
        // The default title is replaced only when the bound record has iscontainassgrp set, and
        // the chosen text is pushed into the panel's metadata.
        if ((boolean) this.getView().getModel().getValue("iscontainassgrp")) {
            text = ResManager.loadKDString("科目余额核对数据（含核算维度）", "BalanceCheckdataEditPlugin_1", "imsc-dmw-platform");
        }
        // Only the text property is changed, hence the capacity of one.
        Map<String, Object> props = new HashMap<>(1);
        props.put("text", new LocaleString(text));
        this.getView().updateControlMetadata("flexpanelap", props);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断该用户是否有查询权限
        long currUserId = RequestContext.get().getCurrUserId();
        // The check is made against the dmw application and the dmw_balancecheckdata entity for
        // the given permission item id.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(currUserId, "dmw",
                "dmw_balancecheckdata", "47150e89000000ac");
        // 如果没有权限，取消执行
        if (!hasPermResult) {
            // Cancelling here stops the form from opening, and the user sees the message instead.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“EAS科目余额核对数据”的“查询”权限，请联系管理员。",
                "BalanceCheckdataEditPlugin_4", "imsc-dmw-platform"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);

        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();

        switch (opKey) {
            case OP_CONTAINACCOUNT:
                // A srcbillid of zero or less is treated as having no linked source record, so a
                // tip is shown instead of opening a form.
                long srcBillId = this.getModel().getDataEntity().getLong("srcbillid");
                if (srcBillId > 0) {
                    showCheckdataBillForm(srcBillId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到科目余额核对数据。", "BalanceCheckdataEditPlugin_3",
                            "imsc-dmw-platform"));
                }
                break;
            case OP_CONTAINASSGRP:
                // This is the reverse link: it finds records that name this record as their source
                // through srcbillid.
                QFilter filter = new QFilter("srcbillid", "=", this.getModel().getDataEntity().getLong("id"));
                List<Object> pkList = QueryServiceHelperUtils.queryPrimaryKeys("dmw_balancecheckdata",
                        filter.toArray(), null, 1);
                if (!CommonUtils.isNull(pkList)) {
                    showCheckdataBillForm(pkList.get(0));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到科目余额（含核算维度）核对数据。",
                            "BalanceCheckdataEditPlugin_2", "imsc-dmw-platform"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示核对数据界面
     */
    private void showCheckdataBillForm(Object pkId) {
        BillShowParameter billParameter = new BillShowParameter();
        billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billParameter.setPkId(pkId);
        billParameter.setFormId("dmw_balancecheckdata");
        // The page id joins the current page id and the target key, for example "abc" and 123 give
        // "abc123", so each target record opened from this page gets its own id.
        billParameter.setPageId(this.getView().getPageId() + pkId);
        // The target opens in view status, so the jump never edits the related record.
        billParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(billParameter);
    }
}
