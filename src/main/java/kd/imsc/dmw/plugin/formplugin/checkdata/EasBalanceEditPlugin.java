/*
 * Drives the account-balance bill form: after data binding it captions the flexpanelap panel by
 * the iscontainassgrp flag, and before the form opens it cancels the open when the current user
 * lacks the query permission point on dmw_easbalance. It also reacts to operations. A list export
 * first triggers a save, and the save's success message is suppressed. The two navigation
 * operations open the linked bill in a new main tab in view mode. The plain balance bill and its
 * dimension bill point to each other through srcbillid and id.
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * <p>
 * <strong>EAS科目余额界面插件</strong>
 * </p>
 */
public class EasBalanceEditPlugin extends AbstractImbdBillPlugin {

    /**
     * 【操作标识】包含核算维度
     */
    private static final String OP_CONTAINASSGRP = "containassgrp";

    /**
     * 【操作标识】包含总账科目
     */
    private static final String OP_CONTAINACCOUNT = "containaccount";

    /**
     * 【操作标识】list导出
     */
    private static final String OP_EXPORTLIST_EXPT = "exportlist_expt";

    /**
     * Runs after each data binding, so the caption follows the loaded record's iscontainassgrp
     * value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String text =
            ResManager.loadKDString("科目余额数据", "EasBalanceEditPlugin_0", "imsc-dmw-platform", new Object[0]);
        // When the flag is true the caption switches to the balance-with-accounting-dimension
        // text; otherwise the plain balance text loaded above stays.
        if ((Boolean)getView().getModel().getValue("iscontainassgrp")) {
            text = ResManager.loadKDString("科目余额（含核算维度）数据", "EasBalanceEditPlugin_1",
                "imsc-dmw-platform", new Object[0]);
        }
        Map<String, Object> props = new HashMap<String, Object>(1);
        props.put("text", new LocaleString(text));
        getView().updateControlMetadata("flexpanelap", props);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The check is by user only, with no organization, for the fixed app dmw and form
        // dmw_easbalance; cancelling here stops the form from opening and shows the message
        // instead.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = "dmw";
        String formId = "dmw_easbalance";
        boolean hasPermResult =
            PermissionServiceHelper.checkPermission(currUserId, appId, formId, "47150e89000000ac");
        if (!hasPermResult) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“EAS科目余额”的“查询”权限，请联系管理员。",
                "EasBalanceEditPlugin_4", "imsc-dmw-platform", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        if (OP_EXPORTLIST_EXPT.equals(opKey)) {
            // 导出前先执行保存
            getView().invokeOperation("save");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case OP_CONTAINASSGRP:
                // The dimension bill keeps this bill's id in its srcbillid, so the search goes
                // from the current id to the other bill's primary key, with the query limited to
                // one row.
                QFilter filter = new QFilter("srcbillid", "=", getModel().getDataEntity().getLong("id"));
                List<Object> pkList = QueryServiceHelperUtils.queryPrimaryKeys("dmw_easbalance",
                    filter.toArray(), null, 1);
                if (!CommonUtils.isNull(pkList)) {
                    showEasBalanceBillForm(pkList.get(0));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("未查询到科目余额（含核算维度）数据。",
                        "EasBalanceEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case OP_CONTAINACCOUNT:
                // For the dimension bill the link goes the other way: its own srcbillid holds the
                // plain balance bill's id, and a value of zero or less is taken to mean no linked
                // bill.
                long srcBillId = getModel().getDataEntity().getLong("srcbillid");
                if (srcBillId > 0) {
                    showEasBalanceBillForm(srcBillId);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("未查询到科目余额数据。",
                        "EasBalanceEditPlugin_3", "imsc-dmw-platform", new Object[0]));
                }
                break;
            // This also covers the save triggered before an export, so exporting does not pop a
            // save message.
            case "save":
                // 保存成功提示：关闭
                AfterDoOperationEventArgs afterDoOperationEventArgs =
                    (AfterDoOperationEventArgs)event;
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                break;
            default:
        }
    }

    /**
     * Opens dmw_easbalance for the given primary key, read-only, in a new main tab; both
     * navigation cases in afterDoOperation call it.
     */
    private void showEasBalanceBillForm(Object pkId) {
        // 打开科目余额单据
        BillShowParameter billParameter = new BillShowParameter();
        billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billParameter.setPkId(pkId);
        billParameter.setFormId("dmw_easbalance");
        // 页面ID拼接主键，使每张单据对应独立页面
        billParameter.setPageId(getView().getPageId() + pkId);
        billParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(billParameter);
    }

}
