/*
 * Drives the list of balance check records (dmw_balancecheckdata). It shows only rows for the task
 * ids in the custom parameter taskIdList, and hides the row-level create action while a row's
 * excutestatus is "0" or "1". Delete, export and create operations are checked against the user's
 * permission before they run. After a successful create operation, dispatchEasCheckDataTask
 * re-reads the chosen rows, stops if any is still "0"/"1" or an org lacks a finished account book,
 * and otherwise dispatches a BalanceCheckdataTask job whose progress shows on the parent view.
 * Opening a row by link or double click needs an org-scoped query permission.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.BalanceCheckdataTask;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 科目余额核对数据，列表
 */
public class CheckdataListPlugin extends ImbdBdTplListPlugin {

    /**
     * 删除
     */
    private static final String OP_GUIDEDELETE = "guidedelete";
    /**
     * 导出
     */
    private static final String OP_GUIDEEXPORTLIST_EXPT = "guideexportlist_expt";
    /**
     * 导出操作权限id
     */
    private static final String EXPT_PERMITEMID = "4730fc9f000004ae";
    /**
     * 删除操作权限id
     */
    private static final String DELETE_PERMITEMID = "4715e1f1000000ac";
    /**
     * 任务id
     */
    private static final String PARAM_TASKIDLIST = "taskIdList";
    /**
     * 生成核对数据
     */
    private static final String OP_GUIDECREATECHECKDATA = "guidecreatecheckdata";

    /**
     * 生成核对数据(确认框)
     */
    private static final String OP_CREATECHECKDATA = "createcheckdata";
    /**
     * 生成核对数据操作权限id
     */
    private static final String CREATECHECKDATA_PERMITEMID = "5+WI8JDBYZ4L";


    @Override
    public void initialize() {
        super.initialize();
        BillList billlist = this.getView().getControl("billlistap");
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add(OP_GUIDECREATECHECKDATA);
        // The listener is called for each row as the list packages its data, so the create action
        // is hidden row by row and stays visible on rows in any other status.
        billlist.addPackageDataListener(pkEvent -> {
            String status = pkEvent.getRowData().getString("excutestatus");
            if ("1".equals(status) || "0".equals(status)) {
                // fseq is 1-based while hideOperateItems expects a 0-based row index, so a row
                // with fseq 3 is hidden at index 2.
                int rowInex = pkEvent.getRowData().getInt("fseq") - 1;
                //进行中或未开始的行隐藏“生成核对数据”操作
                billlist.hideOperateItems("listoperationcolumnap", rowInex, operationKeysList);
            }
        });

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The main-org filter is cleared so that only the task filter below limits the rows,
        // whatever org the list was opened under.
        super.setFilter(e);
        //取消主组织过滤
        e.setMainOrgQFilter(null);
        //获取任务id
        String taskIdJson = CommonUtils.getStringCustomParamValue(this.getView(), "taskIdList");
        // The parameter is expected to hold a JSON array of task ids, which parseObject turns into
        // the List used by the "in" filter.
        if (StringUtil.isNotEmpty(taskIdJson)) {
            List<String> taskIdList = JSON.parseObject(taskIdJson, List.class);
            e.getQFilters().add(new QFilter("taskid", "in", taskIdList));
            // Only rows whose iscontainassgrp is "0" are listed; rows linked to them through
            // srcbillid are gathered later in dispatchEasCheckDataTask.
            e.getQFilters().add(new QFilter("iscontainassgrp", "=", "0"));
        } else {
            // With no task ids the condition 1 = 0 can never hold, so the list opens empty rather
            // than showing every record.
            e.getQFilters().add(new QFilter("1", "=", 0));
        }
    }

    /***
     * 字段超链接点击事件，单号添加超链接，点击直接打开页面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        //仅处理单号字段
        if (!"billno".equals(fieldName)) {
            return;
        }
        // Cancelling stops the default link handling, so the row opens only after the permission
        // check in invokeOperationByView.
        args.setCancel(true);
        invokeOperationByView(false);
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        invokeOperationByView(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取点击的是哪个对话框
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // OP_CREATECHECKDATA is the callback id that dispatchEasCheckDataTask passes to
        // showConfirm, so this branch handles only the dialog about orgs that have not finished
        // initialization.
        if (OP_CREATECHECKDATA.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 前往处理
                ListShowParameter listShowParameter = new ListShowParameter();
                // The Yes choice opens the gl_initbalance list in a new main tab so the user can
                // finish initialization there; any other choice just closes the dialog.
                listShowParameter.setBillFormId("gl_initbalance");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(listShowParameter);
            }

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();

        //根据操作权限id判断是否有操作权限
        boolean hasPermResult;
        // Each case cancels only its own operation and shows a message naming the missing right;
        // any other operation key passes through untouched.
        switch (opKey) {
            case OP_GUIDEDELETE:
                //删除操作
                hasPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        "dmw", "dmw_balancecheckdata", DELETE_PERMITEMID);
                if (!hasPermResult) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“删除”权限，请联系管理员。",
                            "CheckdataListPlugin_0", "imsc-dmw-platform"));
                }
                break;
            case OP_GUIDEEXPORTLIST_EXPT:
                //导出操作
                hasPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        "dmw", "dmw_balancecheckdata", EXPT_PERMITEMID);
                if (!hasPermResult) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“导出”权限，请联系管理员。",
                            "CheckdataListPlugin_1", "imsc-dmw-platform"));
                }
                break;
            case OP_GUIDECREATECHECKDATA:
            // The row-level and the toolbar create operations share one case and so need the same
            // permission item.
            case OP_CREATECHECKDATA:
                //生成核对数据
                hasPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        "dmw", "dmw_balancecheckdata", CREATECHECKDATA_PERMITEMID);
                if (!hasPermResult) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“生成核对数据”权限，请联系管理员。",
                            "CheckdataListPlugin_2", "imsc-dmw-platform"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // The row-level operation acts only on the row whose operation column was clicked, not
            // on the whole selection.
            case OP_GUIDECREATECHECKDATA:
                //获取选中数据，生成核对数据
                BillList billList = this.getControl("billlistap");
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                dispatchEasCheckDataTask(new Object[]{selectedRow.getPrimaryKeyValue()}, evt.getOperationResult());
                break;
            case OP_CREATECHECKDATA:
                // The toolbar operation sends every selected row's primary key, so several records
                // can go into one job.
                dispatchEasCheckDataTask(this.getSelectedRows().getPrimaryKeyValues(), evt.getOperationResult());
                break;
            default:
                break;
        }

    }

    private void dispatchEasCheckDataTask(Object[] pkValues, OperationResult opResult) {
        // When the operation itself failed, the platform message is suppressed and the error
        // detail is shown as a tip instead, so the user sees a single message.
        if (!opResult.isSuccess()) {
            opResult.setShowMessage(false);
            this.getView().showTipNotification(CommonUtils.getErrDetail(opResult));
            return;
        }
        // 重新查询选中的核对数据
        String selectFields = String.join(",",
                "id", "srcbillid", "orgid", "orgid.number", "orgid.name", "easorgnumber", "easorgname",
                "checkcurrencynumber", "booktypenumber", "periodnumber", "periodtypenumber", "taskid", "excutestatus");
        // Rows are read again by id instead of from the list, so the status check below uses
        // stored values that a refresh of the list cannot make stale.
        QFilter filter = new QFilter("id", "in", pkValues);
        DynamicObjectCollection dynColl = QueryServiceHelperUtils.query("dmw_balancecheckdata", selectFields, filter.toArray());
        if (CommonUtils.isNull(dynColl)) {
            return;
        }
        // 判断状态，未开始或者进行中，不执行下面的程序
        boolean isExist = dynColl.stream().anyMatch(
                row -> "1".equals(row.getString("excutestatus")) || "0".equals(row.getString("excutestatus")));
        if (isExist) {
            this.getView().showTipNotification(ResManager.loadKDString("EAS科目余额核对数据的生成核对数据状态为进行中或未开始，不能重新核对数据。",
                    "CheckdataListPlugin_3", "imsc-dmw-platform"));
            return;
        }
        // 查询星瀚中已结束初始化的账簿所属组织
        Set<Long> orgIdSet = dynColl.stream().map(row -> row.getLong("orgid")).collect(Collectors.toSet());
        // Only account books with isendinit "1" count, so an org that has a book which is not
        // finished is reported as missing.
        QFilter qFilter = new QFilter("org", "in", orgIdSet);
        qFilter.and(new QFilter("isendinit", "=", "1"));
        DynamicObjectCollection dynObjColl = QueryServiceHelperUtils.query("gl_accountbook", "org,org.number,org.name", qFilter.toArray());
        // If the query returns nothing the list stays empty, so every selected org is treated as
        // not finished.
        List<Long> xhOrgList = new ArrayList<>(16);
        if (!CommonUtils.isNull(dynObjColl)) {
            xhOrgList = dynObjColl.stream().map(row -> row.getLong("org")).collect(Collectors.toList());
        }
        //找出未结束初始化的组织
        StringBuilder msgBuilder = new StringBuilder();
        String orgsg = ResManager.loadKDString("EAS组织：%1$s(%2$s) 星瀚组织：%3$s(%4$s)；",
                "CheckdataListPlugin_5", "imsc-dmw-platform");
        // The set limits the message to one line per easorgnumber; two selected rows sharing
        // easorgnumber A with no finished book add a single line for A.
        Set<String> easOrgNumberSet = new HashSet<>(16);
        for (DynamicObject dynObj : dynColl) {
            String easOrgNumber = dynObj.getString("easorgnumber");
            if (!easOrgNumberSet.contains(easOrgNumber) && !xhOrgList.contains(dynObj.getLong("orgid"))) {
                // An empty org number or name is printed as "" so that String.format never writes
                // "null".
                Object orgNumber = StringUtil.isEmpty(dynObj.getString("orgid.number")) ? "" : dynObj.getString("orgid.number");
                Object orgName = StringUtil.isEmpty(dynObj.getString("orgid.name")) ? "" : dynObj.getString("orgid.name");
                msgBuilder.append(String.format(orgsg, dynObj.getString("easorgnumber"), dynObj.getString("easorgname"), orgNumber, orgName)).append("\n");
                easOrgNumberSet.add(easOrgNumber);
            }
        }
        // Any missing org stops the dispatch and shows a confirm dialog whose choice comes back
        // through confirmCallBack.
        if (msgBuilder.length() > 0) {
            //提示用户是否前往处理
            String msg = ResManager.loadKDString("很抱歉！以下组织在星瀚中未完成科目余额初始化，无法获取星瀚科目余额数据。请先到科目余额初始化页面完成结束初始化操作。",
                    "CheckdataListPlugin_6", "imsc-dmw-platform");
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            // Custom captions replace the default OK/Cancel labels of the two buttons.
            btnNameMaps.put(2, ResManager.loadKDString("我知道了", "CheckdataListPlugin_7", "imsc-dmw-platform"));
            btnNameMaps.put(6, ResManager.loadKDString("前往处理", "CheckdataListPlugin_8", "imsc-dmw-platform"));
            this.getView().showConfirm(msg, msgBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(OP_CREATECHECKDATA, this), btnNameMaps);
            return;
        }
        // orgNumberList keeps each easorgnumber once, in first-seen order; contains is a linear
        // scan, which suits the small selections here.
        List<String> orgNumberList = new ArrayList<>(dynColl.size());
        // regainBillIdList carries one map for each selected row, plus one for each row whose
        // srcbillid points to a selected id, so the job can handle the linked rows as well.
        List<Map<String, String>> regainBillIdList = new ArrayList<>(dynColl.size());
        for (DynamicObject dynObj : dynColl) {
            String orgNumber = dynObj.getString("easorgnumber");
            if (!orgNumberList.contains(orgNumber)) {
                orgNumberList.add(orgNumber);
            }
            // 分组本身放在regainBillIdList
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("id", dynObj.getString("id"));
            dataMap.put("checkcurrencynumber", dynObj.getString("checkcurrencynumber"));
            dataMap.put("orgid", dynObj.getString("orgid"));
            dataMap.put("periodnumber", dynObj.getString("periodnumber"));
            dataMap.put("easorgnumber", dynObj.getString("easorgnumber"));
            dataMap.put("periodtypenumber", dynObj.getString("periodtypenumber"));
            regainBillIdList.add(dataMap);
        }
        // 根据id获取辅助项
        filter = new QFilter("srcbillid", "in", pkValues);
        DynamicObjectCollection assGrpDynColl = QueryServiceHelperUtils.query("dmw_balancecheckdata", selectFields, filter.toArray());
        if (!CommonUtils.isNull(assGrpDynColl)) {
            for (DynamicObject dynObj : assGrpDynColl) {
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("id", dynObj.getString("id"));
                dataMap.put("checkcurrencynumber", dynObj.getString("checkcurrencynumber"));
                dataMap.put("orgid", dynObj.getString("orgid"));
                dataMap.put("periodnumber", dynObj.getString("periodnumber"));
                dataMap.put("easorgnumber", dynObj.getString("easorgnumber"));
                dataMap.put("periodtypenumber", dynObj.getString("periodtypenumber"));
                regainBillIdList.add(dataMap);
            }
        }
        // 执行任务的其他初始化
        DynamicObject dynObj = dynColl.get(0);
        String checkcurrencynumber = dynObj.getString("checkcurrencynumber");
        String booktypenumber = dynObj.getString("booktypenumber");
        String periodtypenumber = dynObj.getString("periodtypenumber");
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("orgNumberList", orgNumberList);
        paramMap.put("booktypenumber", booktypenumber);
        paramMap.put("startperiodnumber", dynObj.getString("periodnumber"));
        paramMap.put("endperiodnumber", dynObj.getString("periodnumber"));
        paramMap.put("checkcurrencynumber", checkcurrencynumber);
        paramMap.put("periodtypenumber", periodtypenumber);
        paramMap.put("taskid", dynObj.getString("taskid"));
        paramMap.put("regainBillIdList", regainBillIdList);

        // The job runs BalanceCheckdataTask with paramMap as its parameters, and dispatch returns
        // the id of the scheduled task.
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                ResManager.loadKDString("EAS科目余额核对任务", "CheckdataListPlugin_4", "imsc-dmw-platform"),
                BalanceCheckdataTask.class.getName(), "", this.getView(), paramMap);
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The progress bar belongs to the parent view, which is looked up through the session by
        // page id, so this list must have been opened from a parent page.
        IFormView formView = SessionManager.getCurrent().getView(this.getView().getParentView().getPageId());
        formView.setVisible(Boolean.TRUE, new String[]{"exec_progressbar"});
        // 设置进度条颜色
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", "#276FF5");
        formView.updateControlMetadata("exec_progressbar", map);
        // 启动进度条并重置进度
        ProgressBar progressBar = formView.getControl("exec_progressbar");
        progressBar.start();
        // The percent is reset to 0 after start so that the bar does not show progress left over
        // from an earlier run.
        progressBar.setPercent(0);

        // The task id is stored in the parent's taskid field so that the parent can follow the job
        // it is now showing progress for.
        formView.getModel().setValue("taskid", taskId);
        // Changes made to another view are sent to the client only through sendFormAction; without
        // it the parent would not show the bar or the new task id.
        this.getView().sendFormAction(formView);
    }

    /**
     * 根据列表的单据列触发操作
     */
    private void invokeOperationByView(boolean isDoubleClick) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The org of the clicked row is read from storage because the query permission is checked
        // per organization.
        QFilter filter = new QFilter("id", "=", selectedRow.getPrimaryKeyValue());
        DynamicObjectCollection checkDataColl = QueryServiceHelperUtils.query("dmw_balancecheckdata", "orgid", filter.toArray());
        boolean hasPermResult = false;
        if (!CommonUtils.isNull(checkDataColl)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // This overload returns an int, and only 1 counts as granted; if the row was not
            // found, no check runs and access is refused.
            int hasPerm = PermissionServiceHelper.checkPermission(currUserId,
                    checkDataColl.get(0).getLong("orgid"), "dmw",
                    "dmw_balancecheckdata", "47150e89000000ac");
            hasPermResult = (hasPerm == 1);
        }
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“查询”权限，请联系管理员。",
                    "CheckdataListPlugin_9", "imsc-dmw-platform"));
            if (isDoubleClick) {
                // On a denied double click, double-click is turned off in this form's
                // configuration, so later double clicks on this list no longer fire.
                this.getView().getFormShowParameter().getFormConfig().setAllowDoubleClick(false);
            }
        } else {
            // The built-in view operation opens the row only after the permission check has
            // passed.
            this.getListView().invokeOperation("view");
        }

    }
}
