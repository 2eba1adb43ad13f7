/*
 * Runs a two-tab guide for checking account balances between EAS and the current system. On the
 * first tab the user picks EAS orgs, book type, period type, local currency and a period range,
 * and the queryeasbalance operation dispatches a background job that fetches EAS balances. On the
 * second tab those choices are copied over from the finished fetch results, and the
 * createcheckdata operation dispatches the checking job. Each job's id lives in a model field
 * (balancetaskid or taskid), and its serialized JobFormInfo lives in the page cache. The progress
 * bars poll the scheduler for task state and refresh an embedded list page. Page-cache flags link
 * these events: list page ids, a fetched-data marker and per-tab background flags.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.BalanceCheckdataTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.QueryEasBalanceTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.BalanceCheckdataTaskClick;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.QueryEasBalanceTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * @apiNote: 科目余额核对向导
 */
public class BalanceCheckGuideFormPlugin extends AbstractImbdDymicPlugin
        implements BeforeF7SelectListener, ProgresssListener, TabSelectListener {

    /**
     * Callback ids for the "move to background?" confirms raised by toBackgroundConfirm;
     * confirmCallBack switches on them to pick which task and JobFormInfo to hand to toBackground.
     */
    private static final String PARAM_TOBACKGROUNDCONFIRM = "toBackgroundConfirm";
    private static final String PARAM_PRETOBACKGROUNDCONFIRM = "pretoBackgroundConfirm";
    /**
     * Key of the Tab container holding the two guide pages, tabpageap (fetch EAS balances) and
     * tabpageap1 (generate check data); several handlers read its current tab to decide which task
     * they act on.
     */
    private static final String CONTROL_GUIDECONTENT = "guidecontent";
    private static final String CONTROL_BTNOK = "btnok";
    private static final String CONTROL_QUERYEASBALANCE = "btnqueryeasbalance";
    /**
     * These two button keys double as page-cache keys and as confirm callback ids. Cache value "1"
     * tells beforeClosed to skip its prompt, and "0" re-arms it.
     */
    private static final String CONTROL_BTNBACKGROUD = "btnbackgroud";
    private static final String CONTROL_PREBTNBACKGROUD = "btnprebackgroud";
    private static final String OP_CREATECHECKDATA = "createcheckdata";
    private static final String OP_QUERYEASBALANCE = "queryeasbalance";
    /**
     * Page-cache keys holding the generated page ids of the two embedded list pages; they are used
     * to look those views up through SessionManager for refreshes and row queries.
     */
    private static final String PARAM_BALANCEPAGEID = "balancepageId";
    private static final String PARAM_CHECKDATAPAGEID = "checkdatapageId";
    /**
     * Permission item ids passed to PermissionServiceHelper.checkPermission against
     * dmw_balancecheckdata, one for opening the guide and one for each of the two operations.
     */
    private static final String BALANCECHECKGUIDE_PERMITEMID = "5665XD3ZKG3=";
    private static final String QUERYEASBALANCE_PERMITEMID = "52ISEKJQHURI";
    private static final String CREATECHECKDATA_PERMITEMID = "5+WI8JDBYZ4L";

    /**
     * 事件绑定
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent registration must run first so the base plugin's listeners stay in place
        // before this plugin adds its own.
        super.registerListener(e);
        // The text fields in this list are clickable pickers handled in click(); btnprev and
        // btnnext are listed so beforeClick can validate and swap their visibility.
        this.addClickListeners("btnprebackgroud", "btnbackgroud", "prebooktypename", "booktypename",
                "preperiodtypename", "periodtypename", "prelocalcurrencyname", "prestartperiodname", "preendperiodname",
                "startperiodname", "endperiodname", "btnprev", "btnnext");
        // F7 listeners on both org fields route into beforeF7Select, which narrows the second-tab
        // org picker and adds the obtain-org button to both.
        FormUtil.addF7Listener(this, "easorg", "preeasorg");
        // Both progress bars report to the same onProgress, which tells them apart by control key,
        // so a new bar also needs a case there.
        ProgressBar execProgressBar = this.getControl("exec_progressbar");
        execProgressBar.addProgressListener(this);
        ProgressBar execBalanceProgressBar = this.getControl("exec_balanceprogressbar");
        execBalanceProgressBar.addProgressListener(this);
        // Tab switches go to tabSelected, which loads each embedded list once and copies first-tab
        // values into the second tab.
        Tab tab = this.getControl(CONTROL_GUIDECONTENT);
        tab.addTabSelectListener(this);
    }

    /**
     * 打开前事件，校验“前往核对”权限
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs the base pre-open logic before the permission check, so a cancel here overrides
        // whatever the parent allowed.
        super.preOpenForm(e);
        // 当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks the current user against the guide's own permission item; without it the form
        // never opens and the cancel message is shown instead.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(currUserId,
                "dmw",
                "dmw_balancecheckdata",
                BALANCECHECKGUIDE_PERMITEMID);
        if (!hasPermResult) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“EAS科目余额核对数据”的“前往核对”权限，请联系管理员。", "BalanceCheckGuideFormPlugin_34", "imsc-dmw-platform", new Object[]{}));
        }
    }

    /**
     * 初始化有值
     * 检查数据库连接是否配置完
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 检查eas数据库连接
        DynamicObject dataBaseLinkDynObj = QueryServiceHelperUtils.queryOne("isc_database_link", "id",
                new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        // No isc_database_link record numbered IMSC_EAS_MIGRATE means the EAS connection is
        // missing. The confirm's callback id dmw_easdblink makes confirmCallBack close the guide
        // whichever button is pressed, and may also open the link setup form. Field restoring
        // below still runs meanwhile.
        if (dataBaseLinkDynObj == null) {
            String msg = ResManager.loadKDString("很抱歉！进行核对操作前，需先完成连接配置。", "BalanceCheckGuideFormPlugin_21", "imsc-dmw-platform", new Object[]{});
            // Maps platform button codes to custom captions for the confirm; the codes are passed
            // through unchanged to showConfirm.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(2, ResManager.loadKDString("我知道了", "BalanceCheckGuideFormPlugin_19", "imsc-dmw-platform", new Object[]{}));
            btnNameMaps.put(6, ResManager.loadKDString("前往处理", "BalanceCheckGuideFormPlugin_20", "imsc-dmw-platform", new Object[]{}));
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("dmw_easdblink", this), btnNameMaps);
        }
        // An easorg custom parameter means the form was opened with second-tab state already
        // prepared, for example from a background task. Each check field is then restored from the
        // parameter of the same name.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("easorg")) {
            // easorg
            Map<String, Map<String, String>> orgMap =
                    (Map<String, Map<String, String>>) CommonUtils.getCustomParamValue(this.getView(), "easorg");
            // The org values arrive as a map from org id string to number and name, and are
            // rebuilt into multi-basedata rows. For example, {"100":{"number":"A01","name":"Org
            // A"}} becomes one row whose bos_org stub has id "100" and whose fbasedataid_id is
            // "100".
            MulBasedataDynamicObjectCollection orgColl = (MulBasedataDynamicObjectCollection) this.getView().getModel()
                    .getValue("easorg");
            // A null or empty map leaves the model's existing org rows untouched; only a non-empty
            // map clears them and replaces them.
            if (!CommonUtils.isNull(orgMap)) {
                orgColl.clear();
                for (Map.Entry<String, Map<String, String>> mapEntry : orgMap.entrySet()) {
                    DynamicObject orgDynObj = orgColl.addNew();
                    DynamicObject baseDataDynObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    baseDataDynObj.set("number", mapEntry.getValue().get("number"));
                    baseDataDynObj.set("name", mapEntry.getValue().get("name"));
                    baseDataDynObj.set("id", mapEntry.getKey());
                    orgDynObj.set("fbasedataid", baseDataDynObj);
                    orgDynObj.set("fbasedataid_id", mapEntry.getKey());
                }
            }
            // Writes the rebuilt collection back through setValue so the change reaches the view
            // rather than staying only in the fetched collection object.
            this.getView().getModel().setValue("easorg", orgColl);
            // booktypenumber
            this.getView().getModel().setValue("booktypenumber",
                    CommonUtils.getCustomParamValue(this.getView(), "booktypenumber"));
            // periodtypenumber
            this.getView().getModel().setValue("periodtypenumber",
                    CommonUtils.getCustomParamValue(this.getView(), "periodtypenumber"));
            // startperiodnumber
            this.getView().getModel().setValue("startperiodnumber",
                    CommonUtils.getCustomParamValue(this.getView(), "startperiodnumber"));
            // endperiodnumber
            this.getView().getModel().setValue("endperiodnumber",
                    CommonUtils.getCustomParamValue(this.getView(), "endperiodnumber"));
            // checkcurrencynumber
            this.getView().getModel().setValue("checkcurrencynumber",
                    CommonUtils.getCustomParamValue(this.getView(), "checkcurrencynumber"));
            // booktypename
            this.getView().getModel().setValue("booktypename",
                    CommonUtils.getCustomParamValue(this.getView(), "booktypename"));
            // periodtypename
            this.getView().getModel().setValue("periodtypename",
                    CommonUtils.getCustomParamValue(this.getView(), "periodtypename"));
            // startperiodname
            this.getView().getModel().setValue("startperiodname",
                    CommonUtils.getCustomParamValue(this.getView(), "startperiodname"));
            // endperiodname
            this.getView().getModel().setValue("endperiodname",
                    CommonUtils.getCustomParamValue(this.getView(), "endperiodname"));
            // checkcurrencyname
            this.getView().getModel().setValue("checkcurrencyname",
                    CommonUtils.getCustomParamValue(this.getView(), "checkcurrencyname"));
            // The restored taskid lets refreshByCheckTask and beforeClosed keep following the same
            // scheduler task after the form is reopened.
            this.getView().getModel().setValue("taskid", CommonUtils.getCustomParamValue(this.getView(), "taskid"));
            // The currency combo has no static items, so they are rebuilt from the
            // checkcurrencyMap JSON. The false flag stops getCheckCurrencyComboList from forcing
            // the "*" default.
            String currencyStr = CommonUtils.getStringCustomParamValue(this.getView(), "checkcurrencyMap");
            Map<String, String> currencyMap = JSONObject.parseObject(currencyStr, Map.class);
            List<ComboItem> dataList = getCheckCurrencyComboList(currencyMap, false);
            ComboEdit comboEdit = this.getControl("checkcurrencyname");
            comboEdit.setComboItems(dataList);
            // Re-selects the saved currency number only after the combo items exist, since the
            // name field's value must match one of the items just set.
            this.getView().getModel().setValue("checkcurrencyname", this.getView().getModel().getValue("checkcurrencynumber"));
        }
        // Same restoration for the first tab: preeasorg and the pre* fields come back from custom
        // parameters of the same names, and balancetaskid comes back at the end.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("preeasorg")) {
            // preeasorg
            Map<String, Map<String, String>> orgMap =
                    (Map<String, Map<String, String>>) CommonUtils.getCustomParamValue(this.getView(), "preeasorg");
            MulBasedataDynamicObjectCollection orgColl = (MulBasedataDynamicObjectCollection) this.getView().getModel()
                    .getValue("preeasorg");
            if (!CommonUtils.isNull(orgMap)) {
                orgColl.clear();
                for (Map.Entry<String, Map<String, String>> mapEntry : orgMap.entrySet()) {
                    DynamicObject orgDynObj = orgColl.addNew();
                    DynamicObject baseDataDynObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    baseDataDynObj.set("number", mapEntry.getValue().get("number"));
                    baseDataDynObj.set("name", mapEntry.getValue().get("name"));
                    baseDataDynObj.set("id", mapEntry.getKey());
                    orgDynObj.set("fbasedataid", baseDataDynObj);
                    orgDynObj.set("fbasedataid_id", mapEntry.getKey());
                }
            }
            this.getView().getModel().setValue("preeasorg", orgColl);
            // prebooktypenumber
            this.getView().getModel().setValue("prebooktypenumber",
                    CommonUtils.getCustomParamValue(this.getView(), "prebooktypenumber"));
            // preperiodtypenumber
            this.getView().getModel().setValue("preperiodtypenumber",
                    CommonUtils.getCustomParamValue(this.getView(), "preperiodtypenumber"));
            // prestartperiodnumber
            this.getView().getModel().setValue("prestartperiodnumber",
                    CommonUtils.getCustomParamValue(this.getView(), "prestartperiodnumber"));
            // preendperiodnumber
            this.getView().getModel().setValue("preendperiodnumber",
                    CommonUtils.getCustomParamValue(this.getView(), "preendperiodnumber"));
            // prelocalcurrencynumber
            this.getView().getModel().setValue("prelocalcurrencynumber",
                    CommonUtils.getCustomParamValue(this.getView(), "prelocalcurrencynumber"));
            // prebooktypename
            this.getView().getModel().setValue("prebooktypename",
                    CommonUtils.getCustomParamValue(this.getView(), "prebooktypename"));
            // preperiodtypename
            this.getView().getModel().setValue("preperiodtypename",
                    CommonUtils.getCustomParamValue(this.getView(), "preperiodtypename"));
            // prestartperiodname
            this.getView().getModel().setValue("prestartperiodname",
                    CommonUtils.getCustomParamValue(this.getView(), "prestartperiodname"));
            // preendperiodname
            this.getView().getModel().setValue("preendperiodname",
                    CommonUtils.getCustomParamValue(this.getView(), "preendperiodname"));
            // prelocalcurrencyname
            this.getView().getModel().setValue("prelocalcurrencyname",
                    CommonUtils.getCustomParamValue(this.getView(), "prelocalcurrencyname"));
            // Restoring balancetaskid lets refreshByBalanceTask resume polling and lets
            // beforeClosed detect a running fetch task.
            this.getView().getModel().setValue("balancetaskid", CommonUtils.getCustomParamValue(this.getView(), "balancetaskid"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both progress bars start hidden and both background buttons disabled. They are turned on
        // only when a task is dispatched or resumed below.
        this.getView().setVisible(false, "exec_progressbar", "exec_balanceprogressbar");
        this.getView().setEnable(false, CONTROL_BTNBACKGROUD, CONTROL_PREBTNBACKGROUD);
        // 从任务详情进来时，显示进度
        boolean frombackgroud = CommonUtils.getBooleanCustomParamValue(this.getView(), "frombackgroud");
        String tabKey = CommonUtils.getStringCustomParamValue(this.getView(), "guidecontent");
        boolean isNext = "tabpageap1".equals(tabKey);
        if (frombackgroud) {
            // Chooses the task field and progress bar that belong to the tab being restored, so
            // one code path serves both jobs.
            String taskKey = isNext ? "taskid" : "balancetaskid";
            String progressBarKey = isNext ? "exec_progressbar" : "exec_balanceprogressbar";
            String taskId = (String) this.getView().getModel().getValue(taskKey);
            // 任务未结束时继续显示进度
            if (StringUtils.isNotEmpty(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                // Polling restarts only while the task is still running. The JobFormInfo JSON
                // passed in is put back under its cache key so getJobCheckdataFormInfo or
                // getJobBalanceFormInfo can rebuild it for a second move to the background.
                if (!taskInfo.isTaskEnd()) {
                    // update jobforminfo
                    String cachekey = isNext ? "checkdata_jobforminfo" : "balance_jobforminfo";
                    getView().getPageCache().put(cachekey, CommonUtils.getStringCustomParamValue(this.getView(), cachekey));
                    this.getView().setVisible(true, progressBarKey);
                    ProgressBar progressBar = (ProgressBar) this.getView().getControl(progressBarKey);
                    progressBar.start();
                }
            }
            // On the first tab, marking queryeasbalance as "1" makes the next switch to the second
            // tab run setCheckdataSearchField, which rebuilds orgs and currencies from the fetched
            // rows.
            if (!isNext) {
                // 标记已获取数据
                this.getView().getPageCache().put(OP_QUERYEASBALANCE, "1");
            } else {
                // 把标识缓存取出来
                this.getView().getPageCache().put("checkcurrencyMap", CommonUtils.getStringCustomParamValue(this.getView(), "checkcurrencyMap"));
                this.getView().getPageCache().put("xhOrgIdMap", CommonUtils.getStringCustomParamValue(this.getView(), "xhOrgIdMap"));
            }
        }
        // Activates the tab named by the guidecontent parameter, falling back to the first page
        // tabpageap when the parameter is empty.
        Tab tab = this.getView().getControl(CONTROL_GUIDECONTENT);
        if (StringUtil.isNotEmpty(tabKey)) {
            tab.activeTab(tabKey);
        } else {
            tab.activeTab("tabpageap");
        }
        // The first tab shows only "next" and the second only "prev", mirroring the swaps done in
        // beforeClick and btnNextBeforeClick.
        if (isNext) {
            this.getView().setVisible(true, "btnprev");
            this.getView().setVisible(false, "btnnext");
        } else {
            this.getView().setVisible(true, "btnnext");
            this.getView().setVisible(false, "btnprev");
        }
        // 标记没有移到后台执行页面
        this.getView().getPageCache().put(CONTROL_PREBTNBACKGROUD, "0");
        this.getView().getPageCache().put(CONTROL_BTNBACKGROUD, "0");
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Each progress tick comes from one of the two bars; its key decides which task gets
        // polled, and any other key is ignored.
        ProgressBar progressBar = (ProgressBar) e.getSource();
        String progressBarKey = progressBar.getKey();
        switch (progressBarKey) {
            case "exec_progressbar":
                this.refreshByCheckTask(e);
                break;
            case "exec_balanceprogressbar":
                this.refreshByBalanceTask(e);
                break;
            default:
                break;
        }
    }

    /**
     * 统一确认回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id tells which confirm was closed. Each case checks the result itself,
        // because some act on Yes only, some on both Yes and No, and one acts on any answer.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Raised from toBackgroundConfirm on the first tab. On Yes, the running fetch task and
            // its cached JobFormInfo go to toBackground, which then closes this form.
            case PARAM_PRETOBACKGROUNDCONFIRM:
                String balanceTaskId = (String) this.getView().getModel().getValue("balancetaskid");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 转入后台执行
                    this.toBackground(balanceTaskId, getJobBalanceFormInfo(), CONTROL_PREBTNBACKGROUD);
                }
                break;
            // Same as above for the checking task on the second tab, using taskid and the cached
            // checkdata JobFormInfo.
            case PARAM_TOBACKGROUNDCONFIRM:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    String taskId = (String) this.getView().getModel().getValue("taskid");
                    // 转入后台执行
                    this.toBackground(taskId, getJobCheckdataFormInfo(), CONTROL_BTNBACKGROUD);
                }
                break;
            // Raised by verifyDataByNext when finished fetch rows have detail differences. Yes
            // moves on to the second tab exactly as a successful btnNextBeforeClick would; any
            // other answer stays on the first tab.
            case "btnnext":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getView().setVisible(true, "btnprev");
                    this.getView().setVisible(false, "btnnext", "exec_balanceprogressbar");
                    Tab tab = this.getView().getControl(CONTROL_GUIDECONTENT);
                    tab.activeTab("tabpageap1");
                }
                break;
            // Raised by verifyData when some mapped orgs have not ended initialization. Yes opens
            // the gl_initbalance list in a new main tab so the user can finish it.
            case "createcheckdata":
                // 科目余额初始化
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("gl_initbalance");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
                break;
            // Raised in afterCreateNewData when the EAS database link is missing. Yes opens
            // dmw_easdblink in add-new mode in the parent view, tagged with sourcePage, and
            // sendFormAction pushes that to the parent.
            case "dmw_easdblink":
                // EAS数据库连接
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId("dmw_easdblink");
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.getCustomParams().put("sourcePage", "dmw_balancecheckguide");
                    this.getView().getParentView().showForm(showParameter);
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                // The guide closes whatever the answer is, because nothing can be fetched without
                // a database link.
                this.getView().close();
                break;
            // Raised by beforeClosed while the checking task runs, after the close was cancelled.
            // Yes sends the task to the background, but only if its id, read from the cached
            // JobFormInfo params, still belongs to a task that has not ended.
            case CONTROL_BTNBACKGROUD:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 转到后台
                    JobFormInfo jobCheckFormInfo = getJobCheckdataFormInfo();
                    if (jobCheckFormInfo != null && jobCheckFormInfo.getJobInfo() != null) {
                        // This param exists because dispatchCheckDataTask puts taskid into the job
                        // params before caching the JobFormInfo.
                        String taskId = jobCheckFormInfo.getJobInfo().getParams().get("taskid").toString();
                        if (StringUtils.isNotEmpty(taskId)) {
                            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                            if (!taskInfo.isTaskEnd()) {
                                toBackground(taskId, jobCheckFormInfo, CONTROL_BTNBACKGROUD);
                            }
                        }
                    }
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    this.getView().getPageCache().put(CONTROL_BTNBACKGROUD, "1");
                    this.getView().close();
                    this.getView().getPageCache().put(CONTROL_BTNBACKGROUD, "0");
                }
                break;
            // Mirror of the case above for the fetch task, using the balance JobFormInfo and its
            // balancetaskid param.
            case CONTROL_PREBTNBACKGROUD:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 转到后台
                    JobFormInfo jobFormInfo = getJobBalanceFormInfo();
                    if (jobFormInfo != null && jobFormInfo.getJobInfo() != null) {
                        String taskId = jobFormInfo.getJobInfo().getParams().get("balancetaskid").toString();
                        if (StringUtils.isNotEmpty(taskId)) {
                            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                            if (!taskInfo.isTaskEnd()) {
                                toBackground(taskId, jobFormInfo, CONTROL_PREBTNBACKGROUD);
                            }
                        }
                    }
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    this.getView().getPageCache().put(CONTROL_PREBTNBACKGROUD, "1");
                    this.getView().close();
                    this.getView().getPageCache().put(CONTROL_PREBTNBACKGROUD, "0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * beforeF7Select
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the org pickers are adjusted; both get EasQueryHelper's obtain-org button, and only
        // easorg also gets a filter.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("easorg".equals(name)) {
            // easorg 只能选择已获取完成的组织
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // On the second tab, the org picker lists only EAS orgs whose rows in the current
            // balance list have excutestatus "2", which the existing comment calls fetch-complete.
            // If there are none, the filter is "id in" an empty set.
            DynamicObjectCollection dynColl = queryCurrentBalanceListColl();
            Set<Long> easOrgIdSet = new HashSet<>(16);
            if (!CommonUtils.isNull(dynColl)) {
                easOrgIdSet.addAll(dynColl.stream().filter(o -> "2".equals(o.getString("excutestatus")))
                        .map(o -> o.getLong("easorgid")).collect(Collectors.toSet()));
            }
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", easOrgIdSet));
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        } else if ("preeasorg".equals(name)) {
            // preeasorg
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The first-tab org picker is not filtered, since at that point no balances have been
            // fetched yet.
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        }
    }

    /**
     * 按钮点击值前事件
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only the two step buttons have pre-click logic. Cancelling the event in
        // btnNextBeforeClick stops the click from going further.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Going back only swaps the step buttons and hides the check progress bar; it runs no
            // validation and changes no field.
            case "btnprev":
                this.getView().setVisible(true, "btnnext");
                this.getView().setVisible(false, "btnprev", "exec_progressbar");
                break;
            case "btnnext":
                btnNextBeforeClick(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Most cases open the shared EAS data picker. The control key is handed on as the close
        // callback id, so closedCallBack knows which field the picked row fills.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 科目余额查询
            case CONTROL_PREBTNBACKGROUD:
                // 移到后台执行
                toBackgroundConfirm("balancetaskid", PARAM_PRETOBACKGROUNDCONFIRM);
                break;
            // 科目余额核对数据
            case CONTROL_BTNBACKGROUD:
                // 移到后台执行
                toBackgroundConfirm("taskid", PARAM_TOBACKGROUNDCONFIRM);
                break;
            // The first-tab and second-tab book type fields use the same picker source; only the
            // callback key differs, which decides which set of fields gets filled.
            case "prebooktypename":
            case "booktypename":
                showEasDataPage(key, "booktype",
                        ResManager.loadKDString("EAS账簿类型", "BalanceCheckGuideFormPlugin_22", "imsc-dmw-platform", new Object[]{}));
                break;
            case "preperiodtypename":
            case "periodtypename":
                showEasDataPage(key, "periodtype",
                        ResManager.loadKDString("EAS会计期间类型", "BalanceCheckGuideFormPlugin_23", "imsc-dmw-platform", new Object[]{}));
                break;
            // Local currency appears only on the first tab; the second tab's currency comes from
            // the fetched rows through the combo instead.
            case "prelocalcurrencyname":
                showEasDataPage(key, "currency",
                        ResManager.loadKDString("EAS币种", "BalanceCheckGuideFormPlugin_24", "imsc-dmw-platform", new Object[]{}));
                break;
            case "prestartperiodname":
            case "startperiodname":
                showEasDataPage(key, "period",
                        ResManager.loadKDString("EAS会计期间", "BalanceCheckGuideFormPlugin_25", "imsc-dmw-platform", new Object[]{}));
                break;
            // The end period can only be picked after a start period, because closedCallBack
            // compares a new end period with the stored start period number.
            case "preendperiodname":
                if (StringUtil.isEmpty(this.getView().getModel().getValue("prestartperiodname"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入EAS开始期间。", "BalanceCheckGuideFormPlugin_6", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                showEasDataPage(key, "period",
                        ResManager.loadKDString("EAS会计期间", "BalanceCheckGuideFormPlugin_25", "imsc-dmw-platform", new Object[]{}));
                break;
            // Same start-before-end rule for the second tab's period fields.
            case "endperiodname":
                if (StringUtil.isEmpty(this.getView().getModel().getValue("startperiodname"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入EAS开始期间。", "BalanceCheckGuideFormPlugin_6", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                showEasDataPage(key, "period",
                        ResManager.loadKDString("EAS会计期间", "BalanceCheckGuideFormPlugin_25", "imsc-dmw-platform", new Object[]{}));
                break;
            default:
                break;
        }
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, since these header fields change one
        // value at a time.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            // The combo's value is the currency number (or "*" for all currencies), so it is
            // mirrored into checkcurrencynumber, which is what getCheckdataSearchFieldMap sends to
            // the job.
            case "checkcurrencyname":
                this.getView().getModel().setValue("checkcurrencynumber", newValue);
                break;
            // Clearing a period name also clears its number. Setting a name leaves the number
            // alone, because closedCallBack always sets both together.
            case "prestartperiodname":
                if (StringUtil.isEmpty(newValue)) {
                    this.getView().getModel().setValue("prestartperiodnumber", newValue);
                }
                break;
            case "preendperiodname":
                if (StringUtil.isEmpty(newValue)) {
                    this.getView().getModel().setValue("preendperiodnumber", newValue);
                }
                break;
            case "startperiodname":
                if (StringUtil.isEmpty(newValue)) {
                    this.getView().getModel().setValue("startperiodnumber", newValue);
                }
                break;
            case "endperiodname":
                if (StringUtil.isEmpty(newValue)) {
                    this.getView().getModel().setValue("endperiodnumber", newValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 回调事件
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Return data is the picked row set from the dmw_easdata list; a null or empty return,
        // such as closing the picker without choosing, changes nothing.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (CommonUtils.isNull(rows)) {
            return;
        }
        // Only the first selected row is used; its primary key packs several values split on "#".
        List<Object> idList =
                (List<Object>) rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Slot 1 holds the number and slot 2 the name. For a book type, slots 3-4 hold a period
        // type and slots 5-6 a local currency. For example, "k#B01#Main book#P1#Monthly#C1#Local"
        // fills the book type, period type and currency fields at once.
        String[] idStrs = idList.get(0).toString().split("#");
        String closeActionId = event.getActionId();
        switch (closeActionId) {
            // 预处理账簿类型
            case "prebooktypename":
                this.getView().getModel().setValue("prebooktypenumber", idStrs[1]);
                this.getView().getModel().setValue("prebooktypename", idStrs[2]);
                // The linked period type and currency are copied only when the picked book type
                // carries them, so an empty slot keeps what the user already chose.
                if (StringUtil.isNotEmpty(idStrs[3])) {
                    this.getView().getModel().setValue("preperiodtypenumber", idStrs[3]);
                    this.getView().getModel().setValue("preperiodtypename", idStrs[4]);
                }
                if (StringUtil.isNotEmpty(idStrs[5])) {
                    this.getView().getModel().setValue("prelocalcurrencynumber", idStrs[5]);
                    this.getView().getModel().setValue("prelocalcurrencyname", idStrs[6]);
                }
                break;
            // 预处理会计期间类型
            case "preperiodtypename":
                this.getView().getModel().setValue("preperiodtypenumber", idStrs[1]);
                this.getView().getModel().setValue("preperiodtypename", idStrs[2]);
                break;
                // 预处理币种
            case "prelocalcurrencyname":
                this.getView().getModel().setValue("prelocalcurrencynumber", idStrs[1]);
                this.getView().getModel().setValue("prelocalcurrencyname", idStrs[2]);
                break;
                // 预处理开始期间
            case "prestartperiodname":
                String preendperiodnumber = (String) this.getView().getModel().getValue("preendperiodnumber");
                // Period numbers are compared as strings, which orders them correctly only when
                // they are the same width. For example, "202301".compareTo("202212") > 0, so a
                // start of 202301 against an end of 202212 is refused and the old start is kept.
                if (StringUtil.isNotEmpty(preendperiodnumber) && idStrs[1].compareTo(preendperiodnumber) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("EAS开始期间不能大于EAS结束期间。", "BalanceCheckGuideFormPlugin_26", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                this.getView().getModel().setValue("prestartperiodnumber", idStrs[1]);
                this.getView().getModel().setValue("prestartperiodname", idStrs[2]);
                break;
                // 预处理结束期间
            case "preendperiodname":
                String prestartperiodnumber = (String) this.getView().getModel().getValue("prestartperiodnumber");
                // The matching rule from the other side: an end period below the current start is
                // refused with a tip and both end fields stay unchanged.
                if (StringUtil.isNotEmpty(prestartperiodnumber) && idStrs[1].compareTo(prestartperiodnumber) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("EAS结束期间不能小于EAS开始期间。", "BalanceCheckGuideFormPlugin_27", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                this.getView().getModel().setValue("preendperiodnumber", idStrs[1]);
                this.getView().getModel().setValue("preendperiodname", idStrs[2]);
                break;
                // 账簿类型
            case "booktypename":
                this.getView().getModel().setValue("booktypenumber", idStrs[1]);
                this.getView().getModel().setValue("booktypename", idStrs[2]);
                break;
                // 会计期间类型
            case "periodtypename":
                this.getView().getModel().setValue("periodtypenumber", idStrs[1]);
                this.getView().getModel().setValue("periodtypename", idStrs[2]);
                break;
                // 开始期间
            case "startperiodname":
                String endperiodnumber = (String) this.getView().getModel().getValue("endperiodnumber");
                if (StringUtil.isNotEmpty(endperiodnumber) && idStrs[1].compareTo(endperiodnumber) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("EAS开始期间不能大于EAS结束期间。", "BalanceCheckGuideFormPlugin_26", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                this.getView().getModel().setValue("startperiodnumber", idStrs[1]);
                this.getView().getModel().setValue("startperiodname", idStrs[2]);
                break;
                // 结束期间
            case "endperiodname":
                String startperiodnumber = (String) this.getView().getModel().getValue("startperiodnumber");
                if (StringUtil.isNotEmpty(startperiodnumber) && idStrs[1].compareTo(startperiodnumber) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("EAS结束期间不能小于EAS开始期间。", "BalanceCheckGuideFormPlugin_27", "imsc-dmw-platform", new Object[]{}));
                    return;
                }
                this.getView().getModel().setValue("endperiodnumber", idStrs[1]);
                this.getView().getModel().setValue("endperiodname", idStrs[2]);
                break;
            default:
                break;
        }
    }

    /**
     * 操作前事件，权限控制
     *
     * @param event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // The operation key decides which permission item is checked. Cancelling here stops
        // afterDoOperation from dispatching a task for that operation.
        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case OP_QUERYEASBALANCE:
                // Checks the fetch permission on dmw_balancecheckdata for the current user;
                // without it the operation is cancelled and an error notification explains why.
                boolean hasQueryPermResult = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "dmw",
                        "dmw_balancecheckdata",
                        QUERYEASBALANCE_PERMITEMID);
                if (!hasQueryPermResult) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“获取数据”权限，请联系管理员。", "BalanceCheckGuideFormPlugin_35", "imsc-dmw-platform", new Object[]{}));
                }
                break;
            case OP_CREATECHECKDATA:
                // Same gate for generating check data, using its own permission item.
                boolean isQueryPermResult = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "dmw",
                        "dmw_balancecheckdata",
                        CREATECHECKDATA_PERMITEMID);
                if (!isQueryPermResult) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对数据”的“生成核对数据”权限，请联系管理员。", "BalanceCheckGuideFormPlugin_36", "imsc-dmw-platform", new Object[]{}));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     *
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // Input is validated here, after the operation, so a failed check just returns and no task
        // is dispatched.
        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case OP_CREATECHECKDATA:
                // verifyData may show its own confirm and return false. The callback then takes
                // over, and nothing is dispatched until the operation runs again.
                if (!verifyData()) {
                    return;
                }
                // The dispatch method already stores the id and starts the progress bar; the
                // return value is written to taskid here as well.
                String taskId = dispatchCheckDataTask();
                this.getView().getModel().setValue("taskid", taskId);
                break;
            case OP_QUERYEASBALANCE:
                if (!verifyPreData()) {
                    return;
                }
                String balanceTaskId = dispatchQueryEasBalanceTask();
                this.getView().getModel().setValue("balancetaskid", balanceTaskId);
                // Setting the marker to "1" tells the next switch to the second tab that fresh
                // fetch results exist and should be copied over.
                this.getView().getPageCache().put(OP_QUERYEASBALANCE, "1");
                break;
            default:
                break;
        }
    }

    /**
     * tab页签改变事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The embedded list for each tab is created only once per guide page, when its page id is
        // missing from the cache; dispatching a task replaces it with a new one.
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case "tabpageap":
                if (StringUtil.isEmpty(this.getView().getPageCache().get(PARAM_BALANCEPAGEID))) {
                    showBalancedataListPage();
                }
                break;
            case "tabpageap1":
                if (StringUtil.isEmpty(this.getView().getPageCache().get(PARAM_CHECKDATAPAGEID))) {
                    showCheckdataListPage();
                }
                // Entering the second tab copies first-tab values only when queryeasbalance is
                // "1". Resetting it to "0" then keeps the user's edits on the second tab from
                // being overwritten when they re-enter it without fetching again.
                setCheckdataSearchField();
                this.getView().getPageCache().put(OP_QUERYEASBALANCE, "0");
                break;
            default:
                break;
        }
        // Each background button is shown only on its own tab, matching the task that tab
        // launches.
        this.getView().setVisible("tabpageap".equals(tabKey), CONTROL_PREBTNBACKGROUD);
        this.getView().setVisible("tabpageap1".equals(tabKey), CONTROL_BTNBACKGROUD);
    }

    /**
     * 关闭前，任务未结束时提示是否转入后台
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the task of the tab now showing is checked, and only when its background flag is
        // not "1". A running task cancels the close and picks the callback id for the prompt
        // below.
        String callBackId = "";
        Tab tab = this.getView().getControl(CONTROL_GUIDECONTENT);
        if (!"1".equals(this.getView().getPageCache().get(CONTROL_PREBTNBACKGROUD))
                && "tabpageap".equals(tab.getCurrentTab())) {
            String taskId = (String) this.getView().getModel().getValue("balancetaskid");
            if (StringUtils.isNotEmpty(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (!taskInfo.isTaskEnd()) {
                    e.setCancel(true);
                    callBackId = CONTROL_PREBTNBACKGROUD;
                }
            }
        }
        // Same check for the checking task on the second tab. Because the tabs exclude each other,
        // at most one of the two blocks sets callBackId.
        if (!"1".equals(this.getView().getPageCache().get(CONTROL_BTNBACKGROUD))
                && "tabpageap1".equals(tab.getCurrentTab())) {
            String taskId = (String) this.getView().getModel().getValue("taskid");
            if (StringUtils.isNotEmpty(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (!taskInfo.isTaskEnd()) {
                    e.setCancel(true);
                    callBackId = CONTROL_BTNBACKGROUD;
                }
            }
        }
        // Shows a three-button confirm whose callback id matches the button key, so
        // confirmCallBack can move the right task to the background or close the form for good.
        if (StringUtils.isNotEmpty(callBackId)) {
            String msg = ResManager.loadKDString("当时数据正在核对中，关闭页面将中止数据核对，导致数据核对失败，请确认操作。", "BalanceCheckGuideFormPlugin_30", "imsc-dmw-platform", new Object[]{});
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(6, ResManager.loadKDString("转入后台", "BalanceCheckGuideFormPlugin_31", "imsc-dmw-platform", new Object[]{}));
            btnNameMaps.put(7, ResManager.loadKDString("确定", "BalanceCheckGuideFormPlugin_32", "imsc-dmw-platform", new Object[]{}));
            btnNameMaps.put(2, ResManager.loadKDString("取消", "BalanceCheckGuideFormPlugin_33", "imsc-dmw-platform", new Object[]{}));
            this.getView().showConfirm(msg, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(callBackId, this), btnNameMaps);
        }
    }

    /**
     * 科目余额查询任务发起
     *
     * @return
     */
    private String dispatchQueryEasBalanceTask() {
        // 参数
        Map<String, Object> paramMap = getBalanceSearchFieldMap();
        // orgNumberList
        List<String> orgNumberList = new ArrayList<>(16);
        // Collects distinct org numbers in selection order. For example, orgs A01, B02, A01 give
        // [A01, B02]. Rows are read through fbasedataid, so each row is expected to carry a
        // basedata object.
        Object easorgObj = this.getView().getModel().getValue("preeasorg");
        if (easorgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection easorgObjColl = (DynamicObjectCollection) easorgObj;
            for (DynamicObject orgDynObj : easorgObjColl) {
                DynamicObject baseDataDynObj = orgDynObj.getDynamicObject("fbasedataid");
                String easOrgNumber = baseDataDynObj.getString("number");
                if (!orgNumberList.contains(easOrgNumber)) {
                    orgNumberList.add(easOrgNumber);
                }
            }
        }
        // Besides the first-tab fields, the job gets the org numbers and the tab key.
        // isRegain=false with an empty regainPeriodList marks a plain fetch rather than a re-fetch
        // of chosen periods.
        paramMap.put("orgNumberList", orgNumberList);
        paramMap.put("guidecontent", "tabpageap");
        paramMap.put("isRegain", false);
        paramMap.put("regainPeriodList", new ArrayList<>(0));
        // 构建任务实例
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                ResManager.loadKDString("获取EAS科目余额任务", "BalanceCheckGuideFormPlugin_9", "imsc-dmw-platform", new Object[]{}),
                QueryEasBalanceTask.class.getName(),
                QueryEasBalanceTaskClick.class.getName(), getView(), paramMap);
        //发起
        jobFormInfo.getJobInfo().setAppId("dmw");
        // The task id exists only after dispatch, so it is added to the job params afterwards.
        // Those params are serialized into the page cache and read back by confirmCallBack and
        // showBalancedataListPage.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 注意回填参数
        jobFormInfo.getJobInfo().getParams().put("balancetaskid", taskId);
        this.getView().getModel().setValue("balancetaskid", taskId);
        // The fetch list is filtered by a one-element id list, so each new fetch shows only its
        // own task's rows; compare dispatchCheckDataTask, which keeps adding ids.
        List<String> taskIdList = new ArrayList<>(16);
        taskIdList.add(taskId);
        jobFormInfo.getJobInfo().getParams().put("balancetaskIdList1", JSON.toJSONString(taskIdList));
        this.getView().getPageCache().put("balancetaskIdList1", JSON.toJSONString(taskIdList));
        // The full JobFormInfo is cached as JSON so toBackground can later register it with
        // TaskClientProxy without rebuilding it.
        this.getView().getPageCache().put("balance_jobforminfo", JSON.toJSONString(jobFormInfo));
        // While the fetch runs, the fetch and next buttons are disabled and the background button
        // is enabled. refreshByBalanceTask reverses this when the task ends.
        this.getView().setVisible(true, "exec_balanceprogressbar", CONTROL_PREBTNBACKGROUD);
        this.getView().setVisible(false, "exec_progressbar");
        this.getView().setEnable(false, CONTROL_QUERYEASBALANCE, "btnnext");
        this.getView().setEnable(true, CONTROL_PREBTNBACKGROUD);
        // Starting the bar begins the onProgress ticks that poll the scheduler; percent resets to
        // 0 and the bar gets its running color.
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("exec_balanceprogressbar");
        progressBar.start();
        progressBar.setPercent(0);
        setProgressStyle("exec_balanceprogressbar", "#276FF5");
        // Reopens the balance list with a new page id so it is filtered by the task id list just
        // cached.
        showBalancedataListPage();
        return taskId;
    }

    /**
     * 核对任务发起
     *
     * @return
     */
    private String dispatchCheckDataTask() {
        // 参数
        Map<String, Object> paramMap = getCheckdataSearchFieldMap();
        // orgNumberList
        List<String> orgNumberList = new ArrayList<>(16);
        // Same distinct-number collection as for the fetch task, but from the second-tab easorg
        // field.
        Object easorgObj = this.getView().getModel().getValue("easorg");
        if (easorgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection easorgObjColl = (DynamicObjectCollection) easorgObj;
            for (DynamicObject orgDynObj : easorgObjColl) {
                DynamicObject baseDataDynObj = orgDynObj.getDynamicObject("fbasedataid");
                String easOrgNumber = baseDataDynObj.getString("number");
                if (!orgNumberList.contains(easOrgNumber)) {
                    orgNumberList.add(easOrgNumber);
                }
            }
        }
        paramMap.put("orgNumberList", orgNumberList);
        // regainBillIdList is sent empty, so the checking job receives no bills to redo.
        paramMap.put("guidecontent", "tabpageap1");
        paramMap.put("regainBillIdList", new ArrayList<>(0));
        // 构建任务实例
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                ResManager.loadKDString("EAS科目余额核对任务", "BalanceCheckGuideFormPlugin_3", "imsc-dmw-platform", new Object[]{}),
                BalanceCheckdataTask.class.getName(),
                BalanceCheckdataTaskClick.class.getName(), getView(), paramMap);
        //发起
        jobFormInfo.getJobInfo().setAppId("dmw");
        // As with the fetch task, the id is written into the job params after dispatch so the
        // cached JobFormInfo carries it.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 注意回填参数
        jobFormInfo.getJobInfo().getParams().put("taskid", taskId);
        this.getView().getModel().setValue("taskid", taskId);
        List<String> taskIdList = new ArrayList<>(16);
        // Checking task ids build up over the life of this page. For example, a second run with
        // cached ["t1"] stores ["t1","t2"], so the check list keeps showing earlier runs' rows.
        if (this.getView().getPageCache().get("taskIdList") != null) {
            taskIdList = JSON.parseObject(this.getView().getPageCache().get("taskIdList"), List.class);
        }
        taskIdList.add(taskId);
        jobFormInfo.getJobInfo().getParams().put("taskIdList", JSON.toJSONString(taskIdList));
        this.getView().getPageCache().put("taskIdList", JSON.toJSONString(taskIdList));
        this.getView().getPageCache().put("checkdata_jobforminfo", JSON.toJSONString(jobFormInfo));
        // 进度初始化
        this.getView().setVisible(true, "exec_progressbar", CONTROL_BTNBACKGROUD);
        this.getView().setVisible(false, "exec_balanceprogressbar");
        this.getView().setEnable(false, CONTROL_BTNOK, "btnprev");
        this.getView().setEnable(true, CONTROL_BTNBACKGROUD);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("exec_progressbar");
        progressBar.start();
        progressBar.setPercent(0);
        setProgressStyle("exec_progressbar", "#276FF5");
        showCheckdataListPage();
        return taskId;
    }

    /**
     * easorg
     *
     * @param easorgObj
     * @return
     */
    private Map<String, Map<String, String>> getEasOrgMap(Object easorgObj) {
        // Builds the map that afterCreateNewData reads back: keys are org id strings, values hold
        // number and name. A repeated id keeps only its last row.
        Map<String, Map<String, String>> orgMap = new HashMap<>(16);
        if (easorgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection easorgObjColl = (DynamicObjectCollection) easorgObj;
            int size = easorgObjColl.size();
            for (int i = 0; i < size; i++) {
                DynamicObject orgDynObj = easorgObjColl.get(i);
                DynamicObject baseDataDynObj = orgDynObj.getDynamicObject("fbasedataid");
                Map<String, String> numberMap = new HashMap<>(2);
                numberMap.put("number", baseDataDynObj.getString("number"));
                numberMap.put("name", baseDataDynObj.getString("name"));
                orgMap.put(baseDataDynObj.getString("id"), numberMap);
            }
        }
        return orgMap;
    }

    /**
     * 校验核对数据
     */
    private boolean verifyData() {
        // Checks run in a fixed order and only the first missing field is reported. The org
        // collection must be non-null and non-empty before anything else is looked at.
        Object easorgObj = this.getView().getModel().getValue("easorg");
        if (easorgObj == null || CommonUtils.isNull((DynamicObjectCollection) easorgObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS组织。", "BalanceCheckGuideFormPlugin_4", "imsc-dmw-platform", new Object[]{}));
            return false;
        }
        if (StringUtil.isEmpty(this.getView().getModel().getValue("booktypename"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS账簿类型编码。", "BalanceCheckGuideFormPlugin_5", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("periodtypename"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS会计期间类型。", "BalanceCheckGuideFormPlugin_13", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("checkcurrencyname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入核对币种。", "BalanceCheckGuideFormPlugin_28", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("startperiodname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS开始期间。", "BalanceCheckGuideFormPlugin_6", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("endperiodname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS结束期间。", "BalanceCheckGuideFormPlugin_7", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else {
            // 校验所选组织星瀚中是否完成科目余额初始化
            List<Map<String, Object>> orgList =
                    JSON.parseObject(this.getView().getPageCache().get("xhOrgIdMap"), List.class);
            MulBasedataDynamicObjectCollection orgColl = (MulBasedataDynamicObjectCollection) this.getView().getModel()
                    .getValue("easorg");
            if (CommonUtils.isNull(orgList) || orgColl.isEmpty()) {
                return true;
            }
            // Keeps only mappings whose EAS org is among the chosen orgs, then collects their
            // mapped system org ids to query.
            List<Long> easOrgList = orgColl.stream().map(o2 -> o2.getLong("fbasedataid_id")).collect(Collectors.toList());
            orgList = orgList.stream()
                    .filter(o -> easOrgList.contains(Long.parseLong(o.get("easorgid").toString())))
                    .collect(Collectors.toList());
            Set<Long> orgIdSet =
                    orgList.stream().map(o -> Long.parseLong(o.get("orgid").toString())).collect(Collectors.toSet());
            // Finds the orgs that have a gl_accountbook with isendinit "1"; any mapped org missing
            // from that result is reported below.
            QFilter filter = new QFilter("org", "in", orgIdSet);
            filter.and(new QFilter("isendinit", "=", "1"));
            DynamicObjectCollection dynObjColl =
                    QueryServiceHelperUtils.query("gl_accountbook", "org", filter.toArray());
            // 有完成科目余额初始化的组织
            List<Long> xhOrgList = new ArrayList<>(16);
            if (!CommonUtils.isNull(dynObjColl)) {
                xhOrgList = dynObjColl.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
            }
            StringBuilder msgBuilder = new StringBuilder();
            String orgsg = ResManager.loadKDString("EAS组织：%1$s(%2$s) 星瀚组织：%3$s(%4$s)；", "BalanceCheckGuideFormPlugin_10", "imsc-dmw-platform", new Object[]{});
            // Builds one line per unready org from the localized pattern. For example, EAS org E01
            // named East mapped to org 1001 named Head gives "EAS组织：E01(East) 星瀚组织：1001(Head)；".
            // Missing system number or name print as empty.
            for (Map<String, Object> orgMap : orgList) {
                if (!xhOrgList.contains(Long.parseLong(orgMap.get("orgid").toString()))) {
                    Object orgNumber =
                            StringUtil.isEmpty(orgMap.get("orgid.number")) ? "" : orgMap.get("orgid.number");
                    Object orgName =
                            StringUtil.isEmpty(orgMap.get("orgid.name")) ? "" : orgMap.get("orgid.name");
                    msgBuilder.append(String.format(orgsg, orgMap.get("easorgnumber"),
                            orgMap.get("easorgname"), orgNumber, orgName)).append("\n");
                }
            }
            if (msgBuilder.length() > 0) {
                String msg = ResManager.loadKDString("很抱歉！以下组织在星瀚中未完成科目余额初始化，无法获取星瀚科目余额数据。请先到科目余额初始化页面完成结束初始化操作。", "BalanceCheckGuideFormPlugin_11" , "imsc-dmw-platform", new Object[]{});
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(2, ResManager.loadKDString("我知道了", "BalanceCheckGuideFormPlugin_19", "imsc-dmw-platform", new Object[]{}));
                btnNameMaps.put(6, ResManager.loadKDString("前往处理", "BalanceCheckGuideFormPlugin_20", "imsc-dmw-platform", new Object[]{}));
                // The list goes into the confirm's detail text. The callback id createcheckdata
                // lets the user jump to balance initialization, and returning false stops the
                // dispatch.
                this.getView().showConfirm(msg, msgBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("createcheckdata", this), btnNameMaps);
                return false;
            }
            return true;
        }
    }

    /**
     * 校验预处理数据
     *
     * @return
     */
    private boolean verifyPreData() {
        // Same ordered required-field checks for the first tab, including local currency; nothing
        // here checks the period order, which closedCallBack already enforces.
        Object easorgObj = this.getView().getModel().getValue("preeasorg");
        if (easorgObj == null || CommonUtils.isNull((DynamicObjectCollection) easorgObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS组织。", "BalanceCheckGuideFormPlugin_4", "imsc-dmw-platform", new Object[]{}));
            return false;
        }
        if (StringUtil.isEmpty(this.getView().getModel().getValue("prebooktypename"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS账簿类型。", "BalanceCheckGuideFormPlugin_12", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("preperiodtypename"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS会计期间类型。", "BalanceCheckGuideFormPlugin_13", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("prelocalcurrencyname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS本位币。", "BalanceCheckGuideFormPlugin_14", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("prestartperiodname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS开始期间。", "BalanceCheckGuideFormPlugin_6", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else if (StringUtil.isEmpty(this.getView().getModel().getValue("preendperiodname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入EAS结束期间。", "BalanceCheckGuideFormPlugin_7", "imsc-dmw-platform", new Object[]{}));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decides whether the user may move to the second tab, based on the rows now shown in the
     * balance list. It returns true only when no extra confirmation is needed.
     */
    private boolean verifyDataByNext() {
        DynamicObjectCollection dynColl = queryCurrentBalanceListColl();
        if (CommonUtils.isNull(dynColl)) {
            this.getView().showMessage(ResManager.loadKDString("当前不存在已获取完成的单据，建议核查获取数据后再进行核对。", "BalanceCheckGuideFormPlugin_15", "imsc-dmw-platform", new Object[]{}));
            return false;
        }
        // At least one row must have excutestatus "2"; with none, there is nothing to check
        // against.
        boolean isFinish = dynColl.stream().anyMatch(o -> "2".equals(o.getString("excutestatus")));
        if (!isFinish) {
            this.getView().showMessage(ResManager.loadKDString("当前不存在已获取完成的单据，建议核查获取数据后再进行核对。", "BalanceCheckGuideFormPlugin_15", "imsc-dmw-platform", new Object[]{}));
            return false;
        }
        // 已获取完成的单据中，是否存在明细数据差异为空的单据
        List<DynamicObject> dynList =
                dynColl.stream().filter(o -> "2".equals(o.getString("excutestatus"))).collect(Collectors.toList());
        // Among finished rows, any detaildatadiff "2" blocks the step outright with a re-fetch
        // message, and is checked before value "1".
        boolean isNull = dynList.stream().anyMatch(o -> "2".equals(o.getString("detaildatadiff")));
        if (isNull) {
            this.getView().showMessage(ResManager.loadKDString("EAS科目余额数据中的明细数据差异为空，请重新获取EAS数据再进行核对。", "BalanceCheckGuideFormPlugin_16", "imsc-dmw-platform", new Object[]{}));
            return false;
        }
        // A detaildatadiff "1" only warns. The confirm's btnnext callback makes the tab switch
        // itself on Yes, so this returns false to cancel the current click.
        boolean isYes = dynList.stream().anyMatch(o -> "1".equals(o.getString("detaildatadiff")));
        if (isYes) {
            this.getView().showConfirm(
                    ResManager.loadKDString("请注意，当前已获取完成单据存在明细数据差异，建议核查获取数据后再进行核对。", "BalanceCheckGuideFormPlugin_17", "imsc-dmw-platform", new Object[]{}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btnnext", this));
            return false;
        }
        return true;
    }

    /**
     * 查询当前余额数据
     *
     * @return
     */
    private DynamicObjectCollection queryCurrentBalanceListColl() {
        // Needs the balance list page to have been shown, because its view is found by the cached
        // page id. The query covers every row key now loaded in its billlistap control.
        IFormView formView =
                SessionManager.getCurrent().getView(this.getView().getPageCache().get(PARAM_BALANCEPAGEID));
        BillList billlist = (BillList) formView.getControl("billlistap");
        QFilter filter = new QFilter("id", "in", billlist.getCurrentListAllRowCollection().getPrimaryKeyValues());
        // The entryentity currency fields are fetched alongside header fields;
        // setCheckdataSearchField reads them to build the currency combo.
        return QueryServiceHelperUtils.query("dmw_easbalance",
                String.join(",", "detaildatadiff", "easorgnumber", "easorgname", "easorgid", "excutestatus", "orgid",
                        "orgid.number", "orgid.name", "entryentity.currencyfornumber", "entryentity.currencyforname"),
                filter.toArray());
    }

    /**
     * 确认是否移到后台
     *
     * @param taskId
     * @param confirmParam
     */
    private void toBackgroundConfirm(String taskId, String confirmParam) {
        // The argument is a model field key, and the task id is read from that field. An empty id
        // means nothing was dispatched, so only a tip is shown.
        String pushTaskId = (String) this.getView().getModel().getValue(taskId);
        if (StringUtil.isEmpty(pushTaskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转后台。", "BalanceCheckGuideFormPlugin_1", "imsc-dmw-platform", new Object[]{}));
            return;
        }
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(pushTaskId);
        // An ended task cannot move to the background. The buttons are reset here the same way the
        // refresh methods do at task end, in case the bar never reported the end.
        if (checkTask.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "BalanceCheckGuideFormPlugin_2", "imsc-dmw-platform", new Object[]{}));
            if (PARAM_PRETOBACKGROUNDCONFIRM.equals(confirmParam)) {
                this.getView().setEnable(true, CONTROL_QUERYEASBALANCE, "btnnext");
                this.getView().setEnable(false, CONTROL_PREBTNBACKGROUD);
            } else {
                this.getView().setEnable(true, CONTROL_BTNOK, "btnprev");
                this.getView().setEnable(false, CONTROL_BTNBACKGROUD);
            }
        } else {
            // Only a running task gets the confirm; its callback id picks the task field and
            // cached JobFormInfo in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。", "BalanceCheckGuideFormPlugin_8", "imsc-dmw-platform", new Object[]{}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmParam, this));
        }
    }

    /**
     * 转入后台
     *
     * @param taskId
     * @param btnBackgroudKey
     */
    private void toBackground(String taskId, JobFormInfo jobFormInfo, String btnBackgroudKey) {
        // A blank id does nothing and the form stays open.
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // Registers the task with TaskClientProxy only if it is not already there. A
        // BackgroundTaskSubscriber, run once on a pool thread, watches it for completion.
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (jobFormInfo != null) {
                TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                //监听完成时的状态
                BackgroundTaskSubscriber subscriber =
                        new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
            }
        }
        // Setting the progress page id to empty unlinks the task from this page's view before the
        // page closes.
        TaskClientProxy.setProgressPageId(taskId, "");
        // The "1" flag stops beforeClosed from cancelling this close with its prompt, and is set
        // back to "0" afterwards.
        this.getView().getPageCache().put(btnBackgroudKey, "1");
        this.getView().close();
        this.getView().getPageCache().put(btnBackgroudKey, "0");
    }

    /**
     * Returns null when no checking task has been dispatched or restored in this page; otherwise
     * rebuilds the JobFormInfo from the JSON cached at dispatch.
     */
    private JobFormInfo getJobCheckdataFormInfo() {
        String str = this.getView().getPageCache().get("checkdata_jobforminfo");
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return JSONObject.parseObject(str, JobFormInfo.class);
    }

    /**
     * Balance counterpart of the method above, reading balance_jobforminfo.
     */
    private JobFormInfo getJobBalanceFormInfo() {
        String str = this.getView().getPageCache().get("balance_jobforminfo");
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return JSONObject.parseObject(str, JobFormInfo.class);
    }

    /**
     * 设置进度条样式
     *
     * @param progressKey
     * @param colorStr
     */
    private void setProgressStyle(String progressKey, String colorStr) {
        // Updates the control's runtime metadata under key "fc" with the given color string; the
        // callers use it to show running, success or failure.
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", colorStr);
        this.getView().updateControlMetadata(progressKey, map);
    }

    private void showCheckdataListPage() {
        // The check list is a dmw_checkdatalist list inside the dmw_bos_list form. Its taskIdList
        // comes from the cached JobFormInfo first, else from the form's own custom parameter.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("dmw_checkdatalist");
        listShowParameter.setFormId("dmw_bos_list");
        JobFormInfo jobFormInfo = getJobCheckdataFormInfo();
        if (jobFormInfo != null) {
            listShowParameter.getCustomParams().put("taskIdList", jobFormInfo.getJobInfo().getParams().get("taskIdList"));
        } else if (CommonUtils.getCustomParamValue(this.getView(), "taskIdList") != null) {
            listShowParameter.getCustomParams().put("taskIdList", CommonUtils.getCustomParamValue(this.getView(), "taskIdList"));
            // The parameter value is also cached so the next dispatchCheckDataTask adds to this
            // list instead of starting a new one.
            this.getView().getPageCache().put("taskIdList", CommonUtils.getCustomParamValue(this.getView(), "taskIdList").toString());
        }
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("checkdataflexpanel");
        // A new id from a dash-free UUID plus the current millis. Caching it lets tabSelected, the
        // refresh methods and the row queries find this exact embedded view.
        String pageId = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
        this.getView().getPageCache().put(PARAM_CHECKDATAPAGEID, pageId);
        listShowParameter.setPageId(pageId);
        listShowParameter.setHasRight(true);
        this.getView().showForm(listShowParameter);
    }

    private void showBalancedataListPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Same setup for the balance list, filtered by balancetaskIdList1 and placed in
        // balancedataflexpanel.
        listShowParameter.setBillFormId("dmw_easbalancelist");
        listShowParameter.setFormId("dmw_bos_list");
        JobFormInfo jobFormInfo = getJobBalanceFormInfo();
        if (jobFormInfo != null) {
            listShowParameter.getCustomParams().put("balancetaskIdList1", jobFormInfo.getJobInfo().getParams().get("balancetaskIdList1"));
        } else if (CommonUtils.getCustomParamValue(this.getView(), "balancetaskIdList1") != null) {
            listShowParameter.getCustomParams().put("balancetaskIdList1", CommonUtils.getCustomParamValue(this.getView(), "balancetaskIdList1"));
            this.getView().getPageCache().put("balancetaskIdList1", CommonUtils.getCustomParamValue(this.getView(), "balancetaskIdList1").toString());
        }
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("balancedataflexpanel");
        String pageId = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
        this.getView().getPageCache().put(PARAM_BALANCEPAGEID, pageId);
        listShowParameter.setPageId(pageId);
        listShowParameter.setHasRight(true);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 下一步点击值前事件
     *
     * @param evt
     */
    private void btnNextBeforeClick(BeforeClickEvent evt) {
        // Validation applies only when leaving the first tab. Both the field check and the
        // fetch-result check must pass, and a failure cancels the click.
        Tab tab = this.getView().getControl(CONTROL_GUIDECONTENT);
        if ("tabpageap".equals(tab.getCurrentTab())) {
            if (verifyPreData() && verifyDataByNext()) {
                this.getView().setVisible(true, "btnprev");
                this.getView().setVisible(false, "btnnext", "exec_balanceprogressbar");
                tab.activeTab("tabpageap1");
            } else {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 刷新进度条（核对数据）
     *
     * @param e
     */
    private void refreshByCheckTask(ProgressEvent e) {
        // No task id means nothing to poll. Otherwise the task's custom data is read for an
        // errormsg written by the job.
        String checkTaskId = (String) this.getView().getModel().getValue("taskid");
        if (StringUtils.isEmpty(checkTaskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
        String errormsg = (String) taskCustomData.get("errormsg");
        boolean isSuccess = false;
        // At task end the bar stops, any scheduler failure reason is added to the message, and an
        // empty message counts as success. The bar gets the success or failure color and a
        // matching notification.
        if (taskInfo.isTaskEnd()) {
            ProgressBar bar = this.getView().getControl("exec_progressbar");
            bar.stop();
            if (StringUtil.isNotEmpty(taskInfo.getFailureReason())) {
                errormsg += taskInfo.getFailureReason();
            }
            isSuccess = StringUtil.isEmpty(errormsg);
            String colorStr = "#276FF5";
            if (isSuccess) {
                colorStr = "#1BA854";
            } else {
                colorStr = "#FB2323";
            }
            this.setProgressStyle("exec_progressbar", colorStr);
            if (!isSuccess) {
                this.getView().showTipNotification(errormsg);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("核对数据生成完成。", "BalanceCheckGuideFormPlugin_0", "imsc-dmw-platform", new Object[]{}));
            }
        }
        // Ended tasks show 100% and give back OK and prev. Running tasks show the scheduler's
        // progress and keep the background button enabled.
        if (taskInfo.isTaskEnd()) {
            e.setProgress(100);
            this.getView().setEnable(true, "btnok", "btnprev");
            this.getView().setEnable(false, "btnbackgroud");
        } else {
            this.getView().setEnable(false, "btnok", "btnprev");
            this.getView().setEnable(true, "btnbackgroud");
            e.setProgress(taskInfo.getProgress());
        }
        // Each tick runs a refresh on the embedded check list found by its cached page id, so new
        // rows appear while the job runs; sendFormAction pushes that view's updates out.
        IFormView formView =
                SessionManager.getCurrent().getView(this.getView().getPageCache().get(PARAM_CHECKDATAPAGEID));
        formView.invokeOperation("refresh");
        this.getView().sendFormAction(formView);
    }

    /**
     * 刷新进度条（获取EAS余额数据）
     *
     * @param e
     */
    private void refreshByBalanceTask(ProgressEvent e) {
        // Same polling as refreshByCheckTask for the fetch task, acting on the fetch button, next
        // button and balance list instead.
        String balanceTaskId = (String) this.getView().getModel().getValue("balancetaskid");
        if (StringUtils.isEmpty(balanceTaskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(balanceTaskId);
        Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
        String errormsg = (String) taskCustomData.get("errormsg");
        boolean isSuccess = false;
        if (taskInfo.isTaskEnd()) {
            ProgressBar bar = this.getView().getControl("exec_balanceprogressbar");
            bar.stop();
            if (StringUtil.isNotEmpty(taskInfo.getFailureReason())) {
                errormsg += taskInfo.getFailureReason();
            }
            isSuccess = StringUtil.isEmpty(errormsg);
            String colorStr = "#276FF5";
            if (isSuccess) {
                colorStr = "#1BA854";
            } else {
                colorStr = "#FB2323";
            }
            this.setProgressStyle("exec_balanceprogressbar", colorStr);
            if (!isSuccess) {
                this.getView().showTipNotification(errormsg);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("获取EAS科目余额数据完成。", "BalanceCheckGuideFormPlugin_18", "imsc-dmw-platform", new Object[]{}));
            }
        }
        // At the end of a fetch, fetch and next become usable again and the background button is
        // turned off.
        if (taskInfo.isTaskEnd()) {
            e.setProgress(100);
            this.getView().setEnable(true, CONTROL_QUERYEASBALANCE, "btnnext");
            this.getView().setEnable(false, CONTROL_PREBTNBACKGROUD);
        } else {
            this.getView().setEnable(false, CONTROL_QUERYEASBALANCE, "btnnext");
            this.getView().setEnable(true, CONTROL_PREBTNBACKGROUD);
            e.setProgress(taskInfo.getProgress());
        }
        IFormView formView =
                SessionManager.getCurrent().getView(this.getView().getPageCache().get(PARAM_BALANCEPAGEID));
        formView.invokeOperation("refresh");
        this.getView().sendFormAction(formView);
    }

    /**
     * 打开EAS数据选择列表
     *
     * @param fieldKey
     * @param datasource
     * @param caption
     */
    private void showEasDataPage(String fieldKey, String datasource, String caption) {
        // Opens the dmw_easdata list with a datasource param naming the kind of EAS data. The
        // field key is the close callback id, which closedCallBack switches on.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("dmw_easdata", false, 0, true);
        parameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        parameter.getCustomParams().put("datasource", datasource);
        parameter.setCaption(caption);
        this.getView().showForm(parameter);
    }

    /**
     * 设置核对管理检索字段
     */
    private void setCheckdataSearchField() {
        // Runs only right after a fetch, when the marker is "1". It rebuilds the second tab's
        // orgs, currency choices and org mapping from finished rows, then copies the first-tab
        // fields.
        if ("1".equals(this.getView().getPageCache().get(OP_QUERYEASBALANCE))) {
            MulBasedataDynamicObjectCollection orgColl = (MulBasedataDynamicObjectCollection) this.getView().getModel()
                    .getValue("easorg");
            // 已获取数据的单据集合
            DynamicObjectCollection dynColl = queryCurrentBalanceListColl();
            // 设置星瀚组织Map，供后续使用
            List<Map<String, Object>> orgList = new ArrayList<>(16);
            // 币种
            Map<String, String> currencyMap = new HashMap<>(16);
            // With no rows the existing org selection is kept and the currency map stays empty, so
            // the combo gets no items and no default.
            if (!CommonUtils.isNull(dynColl)) {
                orgColl.clear();
                // 已获取完成的EAS组织
                Set<Long> easOrgIdSet = new HashSet<>(16);
                for (DynamicObject balanceDynObj : dynColl) {
                    if ("2".equals(balanceDynObj.getString("excutestatus"))) {
                        long easOrgId = balanceDynObj.getLong("easorgid");
                        // A row set may name the same EAS org more than once; only its first
                        // finished row adds an org row and a mapping entry. Currencies are still
                        // gathered from every finished row.
                        if (easOrgIdSet.add(easOrgId)) {
                            DynamicObject orgDynObj = orgColl.addNew();
                            DynamicObject baseDataDynObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
                            baseDataDynObj.set("number", balanceDynObj.getString("easorgnumber"));
                            baseDataDynObj.set("name", balanceDynObj.getString("easorgname"));
                            baseDataDynObj.set("id", easOrgId);
                            orgDynObj.set("fbasedataid", baseDataDynObj);
                            orgDynObj.set("fbasedataid_id", easOrgId);
                            // 星瀚组织
                            Map<String, Object> map = new HashMap<>(6);
                            map.put("orgid", balanceDynObj.getLong("orgid"));
                            map.put("orgid.number", balanceDynObj.getString("orgid.number"));
                            map.put("orgid.name", balanceDynObj.getString("orgid.name"));
                            map.put("easorgid", easOrgId);
                            map.put("easorgnumber", balanceDynObj.getString("easorgnumber"));
                            map.put("easorgname", balanceDynObj.getString("easorgname"));
                            orgList.add(map);
                        }
                        // 币种数据
                        String currencyNumber = balanceDynObj.getString("entryentity.currencyfornumber");
                        // Currencies are keyed by number; the first name seen for a number wins,
                        // and rows with no currency number are skipped.
                        if (StringUtil.isNotEmpty(currencyNumber) && !currencyMap.containsKey(currencyNumber)) {
                            currencyMap.put(currencyNumber, balanceDynObj.getString("entryentity.currencyforname"));
                        }
                    }
                }
            }
            // Passing true selects "*", the all-currencies item. propertyChanged then copies it
            // into checkcurrencynumber.
            List<ComboItem> dataList = getCheckCurrencyComboList(currencyMap, true);
            ComboEdit comboEdit = this.getControl("checkcurrencyname");
            comboEdit.setComboItems(dataList);
            // These caches feed verifyData and getCheckdataSearchFieldMap, and afterBindData
            // restores them from parameters when the form is reopened.
            this.getView().getPageCache().put("xhOrgIdMap", JSON.toJSONString(orgList));
            this.getView().getPageCache().put("checkcurrencyMap", JSON.toJSONString(currencyMap));
            this.getView().getModel().setValue("easorg", orgColl);
            // 账簿类型
            this.getView().getModel().setValue("booktypenumber",
                    this.getView().getModel().getValue("prebooktypenumber"));
            // 账簿名称
            this.getView().getModel().setValue("booktypename", this.getView().getModel().getValue("prebooktypename"));
            // 会计期间类型
            this.getView().getModel().setValue("periodtypenumber",
                    this.getView().getModel().getValue("preperiodtypenumber"));
            // 会计期间类型
            this.getView().getModel().setValue("periodtypename",
                    this.getView().getModel().getValue("preperiodtypename"));
            // 会计期间开始
            this.getView().getModel().setValue("startperiodnumber",
                    this.getView().getModel().getValue("prestartperiodnumber"));
            // 会计期间开始
            this.getView().getModel().setValue("startperiodname",
                    this.getView().getModel().getValue("prestartperiodname"));
            // 会计期间结束
            this.getView().getModel().setValue("endperiodnumber",
                    this.getView().getModel().getValue("preendperiodnumber"));
            // 会计期间结束
            this.getView().getModel().setValue("endperiodname",
                    this.getView().getModel().getValue("preendperiodname"));
        }
    }

    /**
     * 余额搜索字段Map
     *
     * @return
     */
    private Map<String, Object> getBalanceSearchFieldMap() {
        // Packs every first-tab field into the job parameters under its own pre-prefixed key, with
        // orgs as the id-to-number/name map from getEasOrgMap.
        Map<String, Object> paramMap = new HashMap<>(16);
        Object easorgObj = this.getView().getModel().getValue("preeasorg");
        Map<String, Map<String, String>> orgMap = getEasOrgMap(easorgObj);
        paramMap.put("preeasorg", orgMap);
        // prebooktypenumber
        String booktypenumber = (String) this.getView().getModel().getValue("prebooktypenumber");
        // prestartperiodnumber
        String startperiodnumber = (String) this.getView().getModel().getValue("prestartperiodnumber");
        // preendperiodnumber
        String endperiodnumber = (String) this.getView().getModel().getValue("preendperiodnumber");
        // preperiodtypenumber
        String periodtypenumber = (String) this.getView().getModel().getValue("preperiodtypenumber");
        // prelocalcurrencynumber
        String localcurrencynumber = (String) this.getView().getModel().getValue("prelocalcurrencynumber");
        paramMap.put("prebooktypenumber", booktypenumber);
        paramMap.put("prestartperiodnumber", startperiodnumber);
        paramMap.put("preendperiodnumber", endperiodnumber);
        paramMap.put("prelocalcurrencynumber", localcurrencynumber);
        paramMap.put("preperiodtypenumber", periodtypenumber);
        // prebooktypename
        String booktypename = (String) this.getView().getModel().getValue("prebooktypename");
        // prestartperiodname
        String startperiodname = (String) this.getView().getModel().getValue("prestartperiodname");
        // preendperiodname
        String endperiodname = (String) this.getView().getModel().getValue("preendperiodname");
        // preperiodtypename
        String periodtypename = (String) this.getView().getModel().getValue("preperiodtypename");
        // prelocalcurrencyname
        String localcurrencyname = (String) this.getView().getModel().getValue("prelocalcurrencyname");
        paramMap.put("prebooktypename", booktypename);
        paramMap.put("prestartperiodname", startperiodname);
        paramMap.put("preendperiodname", endperiodname);
        paramMap.put("prelocalcurrencyname", localcurrencyname);
        paramMap.put("preperiodtypename", periodtypename);
        return paramMap;
    }

    /**
     * 核对管理字段Map
     *
     * @return
     */
    private Map<String, Object> getCheckdataSearchFieldMap() {
        // Packs the second-tab fields plus the first tab's local currency, the cached currency map
        // and the org mapping JSON.
        Map<String, Object> paramMap = new HashMap<>(16);
        Object easorgObj = this.getView().getModel().getValue("easorg");
        Map<String, Map<String, String>> orgMap = getEasOrgMap(easorgObj);
        paramMap.put("easorg", orgMap);
        // checkcurrencynumber
        String checkcurrencynumber = (String) this.getView().getModel().getValue("checkcurrencynumber");
        // booktypenumber
        String booktypenumber = (String) this.getView().getModel().getValue("booktypenumber");
        // startperiodnumber
        String startperiodnumber = (String) this.getView().getModel().getValue("startperiodnumber");
        // endperiodnumber
        String endperiodnumber = (String) this.getView().getModel().getValue("endperiodnumber");
        // periodtypenumber
        String periodtypenumber = (String) this.getView().getModel().getValue("periodtypenumber");
        // prelocalcurrencynumber
        String localcurrencynumber = (String) this.getView().getModel().getValue("prelocalcurrencynumber");
        paramMap.put("booktypenumber", booktypenumber);
        paramMap.put("periodtypenumber", periodtypenumber);
        paramMap.put("startperiodnumber", startperiodnumber);
        paramMap.put("endperiodnumber", endperiodnumber);
        paramMap.put("checkcurrencynumber", checkcurrencynumber);
        paramMap.put("prelocalcurrencynumber", localcurrencynumber);
        // booktypename
        String booktypename = (String) this.getView().getModel().getValue("booktypename");
        // startperiodname
        String startperiodname = (String) this.getView().getModel().getValue("startperiodname");
        // endperiodname
        String endperiodname = (String) this.getView().getModel().getValue("endperiodname");
        // periodtypename
        String periodtypename = (String) this.getView().getModel().getValue("periodtypename");
        // prelocalcurrencyname
        String localcurrencyname = (String) this.getView().getModel().getValue("prelocalcurrencyname");
        paramMap.put("booktypename", booktypename);
        paramMap.put("periodtypename", periodtypename);
        paramMap.put("startperiodname", startperiodname);
        paramMap.put("endperiodname", endperiodname);
        paramMap.put("prelocalcurrencyname", localcurrencyname);
        // checkcurrencyMap
        paramMap.put("checkcurrencyMap", this.getView().getPageCache().get("checkcurrencyMap"));
        // xhOrgIdMap
        paramMap.put("xhOrgIdMap", this.getView().getPageCache().get("xhOrgIdMap"));
        // Adds the first-tab parameters too. Their keys all start with "pre" (orgs under
        // preeasorg), so no second-tab value is overwritten except prelocalcurrency*, which gets
        // the same value again.
        paramMap.putAll(getBalanceSearchFieldMap());
        List<String> taskIdList = new ArrayList<>(16);
        // Records the fetch task the check is based on, both as a one-element JSON list and as a
        // plain id.
        taskIdList.add((String) this.getView().getModel().getValue("balancetaskid"));
        paramMap.put("balancetaskIdList1", JSON.toJSONString(taskIdList));
        paramMap.put("balancetaskid", taskIdList.get(0));
        return paramMap;
    }

    /**
     * 核对币种集合
     *
     * @param currencyMap
     * @return
     */
    private List<ComboItem> getCheckCurrencyComboList(Map<String, String> currencyMap, boolean isSetDedault) {
        // An empty or null map gives an empty list and leaves the selection alone. Otherwise "*"
        // comes first, followed by one item per currency in the map's iteration order.
        List<ComboItem> dataList = new ArrayList<>(16);
        if (!CommonUtils.isNull(currencyMap)) {
            // default
            ComboItem allCurrencyItem = new ComboItem();
            allCurrencyItem.setValue("*");
            allCurrencyItem.setCaption(new LocaleString(ResManager.loadKDString("所有币种", "BalanceCheckGuideFormPlugin_29", "imsc-dmw-platform", new Object[]{})));
            dataList.add(allCurrencyItem);
            for (Map.Entry<String, String> mapEntry : currencyMap.entrySet()) {
                ComboItem item = new ComboItem();
                item.setValue(mapEntry.getKey());
                item.setCaption(new LocaleString(mapEntry.getValue()));
                dataList.add(item);
            }
            if (isSetDedault) {
                this.getView().getModel().setValue("checkcurrencyname", "*");
            }
        }
        return dataList;
    }
}
