/*
 * Runs the account-balance check-data list, which sits inside a parent page and shows only rows of
 * the balance tasks passed in the custom parameter balancetaskIdList1. Rows whose status is 0 or 1
 * have the single re-fetch action hidden. The delete, export and fetch operations are each checked
 * against a permission point before they run. After a fetch succeeds, it reads the chosen rows,
 * builds the parameters and dispatches a scheduled fetch task. It then starts the parent page's
 * progress bar and writes the new task id to the parent's model. Clicking a bill number or
 * double-clicking a row opens the row in view mode, but only after an organization-level query
 * permission check.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.QueryEasBalanceTask;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * <p><strong>EAS科目余额布局列表界面插件</strong></p>
 *
 */
public class EasBalanceLayoutListPlugin extends ImbdBdTplListPlugin {

    /**
     * 【按钮操作】删除
     */
    private static final String OP_GUIDEDELETE = "guidedelete";

    /**
     * 【按钮操作】列表导出
     */
    private static final String OP_GUIDEEXPORTLIST_EXPT = "guideexportlist_expt";

    /**
     * 【操作标识】查询（拉取数据）
     */
    private static final String OP_QUERYEASBALANCE = "queryeasbalance";

    /**
     * 【操作标识】查询科目余额 —— 单个
     */
    private static final String OP_GUIDEQUERYEASBALANCE = "guidequeryeasbalance";

    /**
     * 【权限点标识】导出
     */
    private static final String EXPT_PERMITEMID = "4730fc9f000004ae";

    /**
     * 【权限点标识】删除
     */
    private static final String DELETE_PERMITEMID = "4715e1f1000000ac";

    /**
     * 【权限点标识】查询科目余额
     */
    private static final String QUERYEASBALANCE_PERMITEMID = "52ISEKJQHURI";

    @Override
    public void initialize() {
        super.initialize();

        BillList billlist = (BillList)getView().getControl("billlistap");

        // 获取状态为进行中或未开始的行，隐藏行内的重新获取操作
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add(OP_GUIDEQUERYEASBALANCE);
        // The listener runs for each row as list data is packaged, so the hiding is decided row by
        // row from that row's excutestatus.
        billlist.addPackageDataListener((PackageDataEvent pkEvent) -> {
            String status = pkEvent.getRowData().getString("excutestatus");
            // Status "1" and "0" are the in-progress and not-started states, the same two that
            // dispatchQueryEasBalanceTask refuses to re-fetch.
            if ("1".equals(status) || "0".equals(status)) {
                // fseq is one-based and the operation column is indexed from zero, so the row with
                // fseq 3 hides items at index 2.
                int rowInex = pkEvent.getRowData().getInt("fseq") - 1;
                billlist.hideOperateItems("listoperationcolumnap", rowInex, operationKeysList);
            }
        });
    }

    /**
     * Only the bill number link is handled; other hyperlink fields keep the platform's default
     * behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (!"billno".equals(fieldName)) {
            return;
        }
        // Cancelling stops the default link navigation, so the permission-checked view in
        // invokeOperationByView is the only way the bill opens.
        args.setCancel(true);
        // 单据编号跳转
        invokeOperationByView(false);
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 禁止默认双击事件
        getView().getFormShowParameter().getFormConfig().setAllowDoubleClick(false);
        // 双击查看行
        invokeOperationByView(true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The custom parameter holds a JSON array of task ids, for example ["a","b"], which
        // becomes a taskid in-filter.
        super.setFilter(e);
        // 不对主业务组织进行过滤
        e.setMainOrgQFilter(null);
        // 只展示本次科目余额任务ID，不展示含核算维度的数据
        String taskIdJson = CommonUtils.getStringCustomParamValue(getView(), "balancetaskIdList1");
        Set<String> taskIdSet = new HashSet<>(16);
        if (StringUtil.isNotEmpty(taskIdJson)) {
            taskIdSet.addAll(JSON.parseObject(taskIdJson, List.class));
        }
        // With task ids, only rows of those tasks without accounting dimensions (iscontainassgrp =
        // 0) are listed. Without any, the condition 1 = 0 matches no row, so the list stays empty.
        if (!taskIdSet.isEmpty()) {
            e.getQFilters().add(new QFilter("taskid", "in", taskIdSet));
            e.getQFilters().add(new QFilter("iscontainassgrp", "=", "0"));
        } else {
            e.getQFilters().add(new QFilter("1", "=", 0));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        // All checks use form dmw_balancecheckdata and cancel the operation on failure, so
        // afterDoOperation never runs for a refused operation; the single-row and batch fetch
        // share one permission point.
        switch (opKey) {
            case OP_GUIDEDELETE:
                // 删除权限拦截
                boolean hasPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "dmw", "dmw_balancecheckdata",
                    DELETE_PERMITEMID);
                if (!hasPermResult) {
                    event.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“删除”权限，" +
                        "请联系管理员。", "EasBalanceLayoutListPlugin_0", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case OP_GUIDEEXPORTLIST_EXPT:
                // 导出权限拦截
                boolean hasExportPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "dmw", "dmw_balancecheckdata",
                    EXPT_PERMITEMID);
                if (!hasExportPermResult) {
                    event.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“导出”权限，" +
                        "请联系管理员。", "EasBalanceLayoutListPlugin_1", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case OP_GUIDEQUERYEASBALANCE:
            case OP_QUERYEASBALANCE:
                // 查询（拉取）权限拦截
                boolean hasQueryPermResult =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "dmw",
                        "dmw_balancecheckdata", QUERYEASBALANCE_PERMITEMID);
                if (!hasQueryPermResult) {
                    event.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“获取数据”权限，" +
                        "请联系管理员。", "EasBalanceLayoutListPlugin_2", "imsc-dmw-platform", new Object[0]));
                }
                break;
            default:
        }
    }

    /**
     * Both fetch operations reach dispatchQueryEasBalanceTask with their operation result, which
     * decides whether any task is dispatched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_GUIDEQUERYEASBALANCE:
                // 执行单个查询、拉取科目余额
                BillList billList = (BillList)getControl("billlistap");
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                // For the single fetch, the key comes from the row whose operation-column action
                // was clicked, not from the checkbox selection used by the batch fetch.
                dispatchQueryEasBalanceTask(new Object[] {selectedRow.getPrimaryKeyValue()}, evt.getOperationResult());
                break;
            case OP_QUERYEASBALANCE:
                dispatchQueryEasBalanceTask(getSelectedRows().getPrimaryKeyValues(), evt.getOperationResult());
                break;
            default:
        }
    }

    /**
     * Does nothing beyond a tip when the operation failed, no rows are found, or any row is still
     * 0 or 1; otherwise it dispatches one scheduled task for all given rows.
     */
    private void dispatchQueryEasBalanceTask(Object[] pkValues, OperationResult opResult) {
        if (!opResult.isSuccess()) {
            // The platform message is hidden and the error details are shown as a tip instead.
            opResult.setShowMessage(false);
            this.getView().showTipNotification(CommonUtils.getErrDetail(opResult));
            return;
        }

        String selectFields = String.join(",", "easorgnumber",
                "currencylocalnumber", "booktypenumber",
                "periodnumber", "periodtypenumber", "taskid", "excutestatus");
        QFilter filter = new QFilter("id", "in", pkValues);
        DynamicObjectCollection dynColl =
            QueryServiceHelperUtils.query("dmw_easbalance", selectFields, filter.toArray());
        if (CommonUtils.isNull(dynColl)) {
            return;
        }

        // One row in state "1" or "0" is enough to block the whole batch, so a mixed selection
        // dispatches nothing.
        boolean isExist = dynColl.stream().anyMatch(dynRow -> {
            return "1".equals(dynRow.getString("excutestatus"))
                || "0".equals(dynRow.getString("excutestatus"));
        });
        if (isExist) {
            this.getView().showTipNotification(ResManager.loadKDString("EAS科目余额数据的获取状态为进行中或未开始，"
                + "不能重新获取。", "EasBalanceLayoutListPlugin_3", "imsc-dmw-platform", new Object[0]));
            return;
        }

        List<String> orgNumberList = new ArrayList<>(dynColl.size());
        List<String> regainPeriodList = new ArrayList<>(dynColl.size());
        // Both lists drop duplicates but keep first-seen order. Rows (org A, P1), (org B, P1) and
        // (org A, P2) give orgs [A, B] and periods [P1, P2].
        for (DynamicObject dynObj : dynColl) {
            String orgNumber = dynObj.getString("easorgnumber");
            if (!orgNumberList.contains(orgNumber)) {
                orgNumberList.add(orgNumber);
            }
            String periodnumber = dynObj.getString("periodnumber");
            if (!regainPeriodList.contains(periodnumber)) {
                regainPeriodList.add(periodnumber);
            }
        }

        // 以下参数取第一行的值
        DynamicObject dynObj = dynColl.get(0);
        String localcurrencynumber = dynObj.getString("currencylocalnumber");
        String booktypenumber = dynObj.getString("booktypenumber");
        String periodtypenumber = dynObj.getString("periodtypenumber");
        String balanceTaskId = dynObj.getString("taskid");

        // 自动创建任务获取...
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("orgNumberList", orgNumberList);
        paramMap.put("prebooktypenumber", booktypenumber);
        // 取第一个期间作为查询的起始和结束期间
        paramMap.put("prestartperiodnumber", regainPeriodList.get(0));
        paramMap.put("preendperiodnumber", regainPeriodList.get(0));
        paramMap.put("prelocalcurrencynumber", localcurrencynumber);
        paramMap.put("preperiodtypenumber", periodtypenumber);
        paramMap.put("balancetaskid", balanceTaskId);
        // 重新获取标识
        paramMap.put("isRegain", true);
        paramMap.put("regainPeriodList", regainPeriodList);

        // 构建任务入参
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("获取EAS科目余额任务",
            "EasBalanceLayoutListPlugin_4", "imsc-dmw-platform", new Object[0]),
            QueryEasBalanceTask.class.getName(), "", getView(), paramMap);
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The progress bar and the balancetaskid field live on the parent page, which is looked up
        // in the session by the parent's page id.
        IFormView formView = SessionManager.getCurrent().getView(getView().getParentView().getPageId());
        // 显示并刷新进度条
        formView.setVisible(Boolean.TRUE, new String[]{"exec_balanceprogressbar"});
        Map<String, Object> map = new HashMap<>(1);
        // The bar colour is set, then the bar is started from zero percent.
        map.put("fc", "#276FF5");
        formView.updateControlMetadata("exec_balanceprogressbar", map);
        ProgressBar progressBar = ((ProgressBar)formView.getControl("exec_balanceprogressbar"));
        progressBar.start();
        progressBar.setPercent(0);
        // 绑定任务ID
        formView.getModel().setValue("balancetaskid", taskId);
        // 将父页面的变更推送到前台
        getView().sendFormAction(formView);
    }

    /**
     * Reads the current row's orgid and checks the query permission for that organization. The
     * check returns an int and only 1 counts as granted. If no row is found the permission stays
     * false, so the error is shown.
     */
    private void invokeOperationByView(boolean isDoubleClick) {
        BillList billList = (BillList)getControl("billlistap");
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        selectedRow.getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", selectedRow.getPrimaryKeyValue());
        DynamicObjectCollection checkDataColl = QueryServiceHelperUtils.query("dmw_easbalance",
            "orgid", filter.toArray());
        boolean hasPermResult = false;
        if (!CommonUtils.isNull(checkDataColl)) {
            long currUserId = RequestContext.get().getCurrUserId();
            int hasPerm = PermissionServiceHelper.checkPermission(currUserId, checkDataColl.get(0).getLong("orgid"),
                    "dmw", "dmw_easbalance",
                    "47150e89000000ac");
            hasPermResult = hasPerm == 1;
        }

        if (!hasPermResult) {
            getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额”的“查询”权限，请联系管理员。",
                "EasBalanceLayoutListPlugin_5", "imsc-dmw-platform", new Object[0]));
            // A refused double-click leaves double-click disabled on the form config.
            if (isDoubleClick) {
                getView().getFormShowParameter().getFormConfig().setAllowDoubleClick(false);
            }
        } else {
            // 有查询权限时执行查看操作
            getListView().invokeOperation("view");
        }
    }

}
