/*
 * Runs the data migration guide form, a wizard of outer tabs for base info and scope, checks,
 * execution and adjustment. The class registers itself for clicks, tree nodes, grid cells,
 * hyperlinks, tabs, F7 pickers and progress bars, then routes each event by control key to the
 * check and execution helpers or to static project, relation and interface helpers. Shared state
 * lives in the page cache (existProject id, projectstatus letter, isNeedSave, isupdatedata, cached
 * old values, task ids), so whatever writes a key must run before the code that reads it.
 * Check-variable columns are made at runtime: registDynamicProps adds properties,
 * createDynamicEntryAp adds columns and onGetControl supplies edits, all keyed by autoFields.
 * Confirm boxes end a handler, and confirmCallBack picks the flow up again by callback id.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideCheckHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideInterfaceHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideRelationHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideSourceVerifyHelper;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 迁移引导表单插件-表单插件
 * 迁移引导主页面插件，页面组件动态渲染、组件事件统一处理入口、操作监听调度入口等
 */
public class MigrateUserGuideFormPlugin extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener, TabSelectListener, ProgresssListener,
        TreeNodeClickListener, RowClickEventListener, CellClickListener, EntryGridBindDataListener, HyperLinkClickListener {

    /**
     * Callback ids for confirm boxes. confirmCallBack switches on them: PROJECT_SAVE_CALLBACK is
     * raised by saveProjectNextCheck, MODEL_UPDATE_CALLBACK by modelIsUpdateDeal,
     * DATA_UPDATE_CALLBACK by checkMigrateStatus, and EXECUTE_AGAIN_CALLBACK by beforeManualExec
     * and by the manualexec callback.
     */
    private static final String PROJECT_SAVE_CALLBACK = "projectSaveCallback";
    private static final String MODEL_UPDATE_CALLBACK = "modelUpdateCallback";
    private static final String DATA_UPDATE_CALLBACK = "dataUpdateCallback";
    private static final String EXECUTE_AGAIN_CALLBACK = "executeAgainCallback";

    /**
     * Page-cache keys for one pending field change. setOldValue writes the field key and its old
     * value as strings, and dataUpdateCallBack or modelUpdateCallBack reads them back to restore
     * the field when the user declines. There is only one slot, so a second pending change
     * overwrites the first.
     */
    private static final String MIGRATION_MODEL_OLD_KEY = "migrationmodeloldkey";
    private static final String MIGRATION_MODEL_CHANGE_KEY = "migrationmodelchangekey";
    private static final String MIGRATION_MODEL_OLD_VALUE = "migrationmodelyoldvalue";
    /**
     * Ids of the interrupt and run-in-background confirms. The helpers raise these boxes, and
     * confirmCallBack sends each result back to the helper that owns the action.
     */
    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";
    /**
     * Keys of the two tree views. TREE_VIEWAP is also the page-cache key whose JSON holds the
     * scope tree root; handleScopeTree parses it to find the clicked node.
     */
    private static final String TREE_VIEWAP = "treeviewap";
    private static final String TREE_VIEWAP_EXEC = "treeviewap_exec";
    /**
     * Flag that pageInitDeal sets to "yes" once the default visibility is applied. controlLock
     * does nothing until the flag is present, so grid binds that come earlier leave the scope row
     * checkboxes as they are.
     */
    private static final String INITIALIZE = "initialize";


    /**
     * Field names whose change marks the project as needing a save. judgeWhetherNeedSave puts
     * isNeedSave=yes for them, and saveProjectNextCheck then forces a save confirm before the user
     * can leave the first tab.
     */
    private static final Set<String> MARK_NEED_SAVE = createMarkNeedSaveSet();


    private static final Log logger = LogFactory.getLog(MigrateUserGuideFormPlugin.class);
    /**
     * Created lazily by getMigrateUserGuideCheckHelper and getMigrateUserGuideExcuteHelper, one
     * each per plugin instance. Both start null, so call sites use the getters and never the
     * fields directly.
     */
    private MigrateUserGuideCheckHelper userguideCheckHelper;
    private MigrateUserGuideExcuteHelper userguideExcuteHelper;

    /**
     * 前台初始化注册事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Every lookup below casts a control and attaches a listener without a null check, so each
        // key must exist on the form with the control type it is cast to.
        super.registerListener(e);

        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEWAP);
        TreeView treeViewExec = (TreeView) this.getView().getControl(TREE_VIEWAP_EXEC);
        // Both trees report to treeNodeClick, which acts only for TREE_VIEWAP; clicks on the
        // execution tree are received but not handled there.
        treeView.addTreeNodeClickListener(this);
        treeViewExec.addTreeNodeClickListener(this);

        FormUtil.addF7Listener(this, new String[]{"mulmigratescheme", "easorgrangef7"});

        // Only these keys reach beforeClick and click. A button whose key is added to a switch
        // there but not to this list never produces the event.
        addClickListeners(new String[]{"startcheck", "retrycheck", "interruptcheck",
                "checkbackground", "startmigrate", "interruptmigrate", "migratebackground", "btnprev", "btnnext", "retrymigrate",
                "checkdetail", "sortbydefault", "sortbysequence", "xdbdeal", "updatesequence", "dblinktest", "closetips", "migrateschememag",
                "batchupdateparam", "revertparam", "gocheck", "saveparamvalue", "gocheckparam", "goconnectconfig"});

        // Cell clicks from the check grid, the execution grid and the scope grid all go to
        // cellClick, which switches on the field key and not on the grid. Hyperlinks on the
        // execution grid and the card entry go to hyperLinkClick.
        EntryGrid checkEntryGrid = (EntryGrid) this.getView().getControl("checktreeentryentity");
        checkEntryGrid.addCellClickListener(this);

        EntryGrid execEntryGrid = (EntryGrid) this.getView().getControl("migtreeentryentity");
        execEntryGrid.addCellClickListener(this);
        execEntryGrid.addHyperClickListener(this);

        EntryGrid treeEntry = (EntryGrid) this.getView().getControl("treeentryentity");
        treeEntry.addCellClickListener(this);

        CardEntry cardEntry = (CardEntry) this.getView().getControl("cardentryentity");
        cardEntry.addHyperClickListener(this);

        // The outer guide tab and the inner tabap bar share tabSelected, which tells them apart by
        // tab key only (tabpageap1 to tabpageap4 and the inner tabpageap and tabpageap5).
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);
        Tab tabBar = (Tab) this.getView().getControl("tabap");
        tabBar.addTabSelectListener(this);

        // All five bars share onProgress, which branches on the first four keys. progressbarap
        // matches none of those branches.
        ProgressBar checkProgressBar = (ProgressBar) this.getControl("check_progressbarap");
        checkProgressBar.addProgressListener(this);
        ProgressBar execProgressBar = (ProgressBar) this.getControl("exec_progressbarap");
        execProgressBar.addProgressListener(this);
        ProgressBar checkProgressShow = (ProgressBar) this.getControl("check_progressbar_show");
        checkProgressShow.addProgressListener(this);
        ProgressBar execProgressShow = (ProgressBar) this.getControl("exec_progressbar_show");
        execProgressShow.addProgressListener(this);
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    /**
     * 初始化页面事件
     */
    @Override
    public void initialize() {
        // Runs before data binding. The data bind listener makes each bind of the scope grid call
        // entryGridBindData and so controlLock. The rest adds the check-variable columns from
        // createDynamicEntryAp to the runtime checkparamentry grid.
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        entryGrid.addDataBindListener(this);
        // 根据迁移对象执行方式隐藏按钮
        MigrateUserGuideInterfaceHelper.hideOperateItemsByExecuteType(this.getView());

        // The entity name of this form and the projectid show parameter are the two inputs
        // autoFields uses, inside createDynamicEntryAp, to decide which variable columns exist.
        String guideFormId = this.getModel().getDataEntityType().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");

        EntryAp dynamicEntryAp = createDynamicEntryAp(guideFormId, projectID);
        EntryGrid paramEntryGrid = (EntryGrid) this.getView().getControl("checkparamentry");

        // buildRuntimeControl turns the entry metadata, including the added text columns, into
        // runtime controls; its items are the column edits.
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            // Binding each edit to checkparamentry makes it read and write entry rows instead of
            // header fields.
            if (fieldEdit instanceof FieldEdit) {
                FieldEdit typedEdit = (FieldEdit) fieldEdit;
                typedEdit.setEntryKey("checkparamentry");
            }
            paramEntryGrid.getItems().add(fieldEdit);
        }

        // Indexing the new controls lets later getControl calls, and the client, find them by key.
        getView().createControlIndex(fieldEdits);

    }

    /**
     * 新增页面生命周期事件
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills a new page. With a projectid, a copy loads the source values through
        // setCopyProjectValue and a plain open loads the saved project through setProjectValue.
        // Without one nothing is loaded.
        super.afterCreateNewData(e);
        Object id = getView().getFormShowParameter().getCustomParam("projectid");
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("isCopy");
        // 复制项目赋值
        if (id != null && isCopy != null) {
            MigrateUserGuideProjectHelper.setCopyProjectValue(this.getView());
        } else if (id != null) {
            MigrateUserGuideProjectHelper.setProjectValue(this.getView());
        }
        // 迁移基础信息初始化
        migrateBaseInfoTab();
        // 初始化迁移范围
        DynamicObjectCollection scopeEntries = this.getModel().getEntryEntity("treeentryentity");
        // 调整顺序分录
        int[] rows = new int[scopeEntries.size()];
        // Builds every row index of the scope entry. With 3 rows the array is {0, 1, 2}, so
        // recordChangeData records all rows as one change.
        for (int i = 0; i < scopeEntries.size(); i++) {
            rows[i] = i;
        }
        // 记录调整数据
        if (id != null || isCopy != null) {
            // Runs when either projectid or isCopy was passed, so a fresh guide with no project
            // skips recording and scope control setup.
            MigrateUserGuideRelationHelper.recordChangeData(getView(), scopeEntries, rows, false);
            MigrateUserGuideProjectHelper.setMigrationScopeControls(this.getView());
        }
        // May open the manual-handling confirm; param_showmanual limits it to once per page.
        showManualPageProcess();
        // 显示连接
        setLinkStatus();
    }

    /**
     * 加载数据之前事件
     *
     * @param e 事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // pageInitDeal runs first, so INITIALIZE is already "yes" when the grids bind and
        // controlLock takes effect during this bind.
        pageInitDeal();
        String guideFormId = this.getModel().getDataEntityType().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");

        // Rebuilds the check-variable columns as initialize does and adds them to the runtime grid
        // again before data is bound.
        EntryAp dynamicEntryAp = createDynamicEntryAp(guideFormId, projectID);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("checkparamentry");

        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            if (fieldEdit instanceof FieldEdit) {
                FieldEdit typedEdit = (FieldEdit) fieldEdit;
                typedEdit.setEntryKey("checkparamentry");
            }
            entryGrid.getItems().add(fieldEdit);
        }

        getView().createControlIndex(fieldEdits);

    }

    /**
     * 加载数据之后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // Project status comes from the page cache. The check and execution helpers are
        // initialized only when it is non-empty, so a guide without a loaded status skips both.
        super.afterBindData(e);
        String status = getProjectStatus();
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("isCopy");
        // isCopy is passed on to checkInit and may be null when the page was not opened as a copy.
        if (StringUtils.isNotEmpty(status)) {
            MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), status);
            getMigrateUserGuideCheckHelper().checkInit(isCopy);
            getMigrateUserGuideExcuteHelper().migrateInit();
        }
        // 初始化树
        setLTreeStyleAndData();
        // 迁移范围显示
        setAdvancedVisibility();
    }

    /**
     * 点击事件前
     *
     * @param evt 事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Runs before click for the same key. Next and previous run their tab checks; the four run
        // buttons are cancelled when verifyConnectConfigIsDiff returns true. confirmCallBack has
        // cases with the same four keys that run the action on Yes and set check_conn_config_diff.
        String key = ((Control) evt.getSource()).getKey();
        boolean isCheck = false;
        switch (key) {
            case "btnnext":
                btnNextBeforeClick(evt);
                break;
            case "btnprev":
                btnPreBeforeClick(evt);
                break;
            case "retrymigrate":
                isCheck = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "retrymigrate");
                evt.setCancel(isCheck);
                break;
            case "startmigrate":
                isCheck = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "startmigrate");
                evt.setCancel(isCheck);
                break;
            case "retrycheck":
                isCheck = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "retrycheck");
                evt.setCancel(isCheck);
                break;
            case "startcheck":
                isCheck = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "startcheck");
                evt.setCancel(isCheck);
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Both helpers come from the lazy getters, so the first click builds them if afterBindData
        // did not.
        super.click(evt);
        MigrateUserGuideCheckHelper checkHelper = getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = getMigrateUserGuideExcuteHelper();

        //获取事件源控件标识
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "migrateschememag":
                schemeManageClick();
                break;
            case "startcheck":
                //开始检查按钮
                checkHelper.startCheckClick();
                break;
            case "retrycheck":
                //重试未检查按钮
                checkHelper.retryCheckClick();
                break;
            case "checkbackground":
                //检查后台执行按钮
                checkHelper.checkToBackgroundConfirm(this);
                break;
            case "interruptcheck":
                //检查中止按钮
                checkHelper.interruptCheckConfirm(this);
                break;
            case "startmigrate":
                //开始迁移按钮
                migrateHelper.startMigrateClick(this);
                break;
            case "interruptmigrate":
                //迁移中止按钮
                migrateHelper.interruptMigrateConfirm(this);
                break;
            case "retrymigrate":
                //重试未迁移按钮
                migrateHelper.retryMigrateClick(this);
                break;
            case "migratebackground":
                //迁移后台执行按钮
                migrateHelper.migrateToBackgroundConfirm(this);
                break;
            case "sortbydefault":
            case "sortbysequence":
            case "updatesequence":
                // All three sequence keys go to handleSequence, which switches on the key again.
                handleSequence(key);
                break;
            case "dblinktest":
                dbLinkTestClick();
                break;
            case "closetips":
                this.getView().setVisible(Boolean.FALSE, "tipsflex");
                break;
            case "xdbdeal":
                this.getView().openUrl("https://club.kdcloud.com/knowledge/679623564852651776");
                break;
            case "batchupdateparam": {
                openPage("dmw_batchupdate_param");
                break;
            }
            case "revertparam": {
                openPage("dmw_revert_checkparam");
                break;
            }
            case "gocheck": {
                // checkParamUpdate returns true when unsaved variable edits exist and it has
                // already shown the save confirm and switched to the parameter tab. Only when it
                // returns false does this jump straight to the check tab.
                boolean isUpdate = checkParamUpdate("gocheck");
                if (!isUpdate) {
                    Tab tab = (Tab) getView().getControl("tabap");
                    tab.activeTab("tabpageap5");
                }
                break;

            }
            case "gocheckparam": {
                Tab paramTab = (Tab) getView().getControl("tabap");
                paramTab.activeTab("tabpageap");
                break;

            }
            case "saveparamvalue": {
                saveParamDeal();
                break;
            }
            case "goconnectconfig":
                openIscLinkPage();
                break;
            default:
                break;
        }
    }

    /**
     * hyperlink click
     *
     * @param hyperLinkClickEvent hyperlink click event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Each of the twelve relpagenameN links opens the page named by relpageidN and
        // relpagetypeN of the same card row; rowIndex picks the row.
        String hypeName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch (hypeName) {
            case "relpagename1":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid1", "relpagetype1");
                break;
            case "relpagename2":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid2", "relpagetype2");
                break;
            case "relpagename3":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid3", "relpagetype3");
                break;
            case "relpagename4":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid4", "relpagetype4");
                break;
            case "relpagename5":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid5", "relpagetype5");
                break;
            case "relpagename6":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid6", "relpagetype6");
                break;
            case "relpagename7":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid7", "relpagetype7");
                break;
            case "relpagename8":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid8", "relpagetype8");
                break;
            case "relpagename9":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid9", "relpagetype9");
                break;
            case "relpagename10":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid10", "relpagetype10");
                break;
            case "relpagename11":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid11", "relpagetype11");
                break;
            case "relpagename12":
                MigrateUserGuideExcuteHelper.hyperlinkJump(getView(), rowIndex, "cardentryentity", "relpageid12", "relpagetype12");
                break;
            default:
                break;
        }
    }

    /**
     * Saves the edited variable values into the saved project. checkParamData validates the grid,
     * filling map with check-item pk to value and errorMsgs with problems; any error stops before
     * loading. Rows of the loaded project whose check item has a value get it in autoparam_tag,
     * then the project is saved through the save operation.
     */
    private void saveParamDeal() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checkparamentry");
        Map<String, List<Integer>> errorMsgs = new LinkedHashMap<>(16);
        Map<Long, Object> map = new HashMap<>(16);
        MigrateUserGuideProjectHelper.checkParamData(getView(), entryEntity, map, errorMsgs);
        // A non-empty error map returns at once; nothing here shows the errors.
        if (MapUtils.isNotEmpty(errorMsgs)) {
            return;
        }
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection paramEntry = obj.getDynamicObjectCollection("checkparamentry");
        for (DynamicObject entry : paramEntry) {
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            Object value = map.get(check.getPkValue());
            // Project rows whose check item has no entry in the map keep their old autoparam_tag.
            if (value != null) {
                entry.set("autoparam_tag", value);
            }
        }
        String proj = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
        OperationUtils.OperateSingleDynamic("save", proj, obj);
        // Clearing isupdatedata tells checkParamUpdate and btnPreBeforeClick that no unsaved
        // variable edits remain.
        getView().getPageCache().remove("isupdatedata");
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "MigrateUserGuideFormPlugin_37",
                "imsc-dmw-platform", new Object[]{}));

    }

    /**
     * Opens the batch update or revert dialog for the selected variable rows. Steps in order:
     * permission for that form, at least one selected row, project status A or C, then no selected
     * row with check status D. The tip texts name A and C as not started and check failed, and D
     * as passed.
     */
    private void openPage(String form) {
        IDataModel model = getView().getModel();
        // 校验权限
        if ("dmw_batchupdate_param".equals(form)) {
            PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4TP+NKO7H64E");
        }
        if ("dmw_revert_checkparam".equals(form)) {
            PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4TP+RZP+11MC");
        }
        // 获取选中行分录数据
        EntryGrid billList = (EntryGrid) this.getView().getControl("checkparamentry");
        int[] col = billList.getSelectRows();
        if (col.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需修改检查变量参数值的数据。",
                    "MigrateUserGuideFormPlugin_34",
                    "imsc-dmw-platform",
                    new Object[0]));
            return;
        }
        String projectStatus = getProjectStatus();
        if (!"A".equals(projectStatus) && !"C".equals(projectStatus)) {
            getView().showTipNotification(ResManager.loadKDString("仅数据迁移状态为“未开始“或”检查不通过”时，允许使用该操作按钮”。",
                    "MigrateUserGuideFormPlugin_35",
                    "imsc-dmw-platform",
                    new Object[0]));
            return;
        }
        // checkParamMapping is a JSON map cached by code outside this class, keyed by check item
        // pk with that item's parameter map as value.
        String paramMapping = getView().getPageCache().get("checkParamMapping");
        Map<Long, Map<String, Object>> paramMap = JSONObject.parseObject(paramMapping, Map.class);
        Map<Long, Map<String, Object>> filterParamMap = new HashMap<>(16);
        // Collects the parameter map of each selected row's check item. Rows that share an item
        // overwrite each other's entry with the same value. A D row stops everything, so no dialog
        // opens for a partial selection.
        for (int i : col) {
            DynamicObject checkItem = (DynamicObject) model.getValue("checkitemvar", i);
            String checkStatus = (String) model.getValue("checkstatusvar", i);
            Map<String, Object> objects = paramMap.get((Long) checkItem.getPkValue());
            filterParamMap.put(((Long) checkItem.getPkValue()), objects);
            if ("D".equals(checkStatus)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("检查范围变量参数确认第%s行，检查状态为“通过”的分录数据不允许执行该操作。",
                        "MigrateUserGuideFormPlugin_45",
                        "imsc-dmw-platform",
                        new Object[0]), (i + 1)));
                return;
            }
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        p.setCustomParam("checkItemParam", filterParamMap);
        p.setCustomParam("guideForm", this.getModel().getDataEntity().getDataEntityType().getName());
        p.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id equals the form id, and closedCallBack routes it to
        // updateCheckParamEntry or revertCheckParamBatch.
        if ("dmw_batchupdate_param".equals(form)) {
            p.setCloseCallBack(new CloseCallBack(this, "dmw_batchupdate_param"));
        }
        if ("dmw_revert_checkparam".equals(form)) {
            p.setCloseCallBack(new CloseCallBack(this, "dmw_revert_checkparam"));
        }
        this.getView().showForm(p);
    }

    /**
     * 获取控件，为检查变量参数动态字段创建文本控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // When the runtime asks for a control whose key is one of the autoFields numbers, this
        // supplies a text edit bound to checkparamentry. Other keys are left to the default
        // lookup. autoFields is computed again on each call.
        String guideFormId = this.getModel().getDataEntityType().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(guideFormId, projectID);
        for (Map.Entry<String, String> param : params.entrySet()) {
            String number = param.getKey();
            if (StringUtils.equals(number, e.getKey())) {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(number);
                textEdit.setEntryKey("checkparamentry");
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }
        }
    }

    /**
     * 页面加载新的自定义控件
     *
     * @param e 事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Sends the client the metadata of the dynamic variable columns. The form id comes from
        // the openPageForm show parameter rather than this form's model, and projectid from the
        // same parameters.
        super.loadCustomControlMetas(e);

        Object source = e.getSource();
        Map<String, Object> customParams = ((FormShowParameter) source).getCustomParams();
        String form = (String) customParams.get("openPageForm");
        Object projectID = customParams.get("projectid");
        EntryAp entryAp = createDynamicEntryAp(form, projectID);
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "checkparamentry");
        // Only the columns part of the built entry control is sent, under the id checkparamentry,
        // so the client replaces that grid's column set.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Builds the checkparamentry entry metadata with one text column per autoFields entry. The
     * layout always comes from the runtime form of dmw_migrateuserguide_eas; form and projectId
     * only choose the fields. Each column uses the field number as id and key and the field name
     * as caption.
     */
    private EntryAp createDynamicEntryAp(String form, Object projectId) {

        String entityId = MetadataDao.getIdByNumber("dmw_migrateuserguide_eas", MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);
        EntryAp entryAp = new EntryAp();

        // Takes the first control whose key is checkparamentry; if none exists, the blank EntryAp
        // made above is used.
        for (ControlAp ap : formmeta.getItems()) {

            if (StringUtils.equals(ap.getKey(), "checkparamentry")) {
                entryAp = (EntryAp) ap;
                break;
            }
        }

        entryAp.setKey("checkparamentry");

        // The map keys are field numbers and the values captions. An empty map adds no columns but
        // still reorders the operation column.
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(form, projectId);

        for (Map.Entry<String, String> param : params.entrySet()) {
            String number = param.getKey();
            String name = param.getValue();
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(number);
            fieldAp.setKey(number);
            fieldAp.setName(new LocaleString(name));
            // Fires an update event so edits reach propertyChanged, which sets isupdatedata for
            // these fields.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setParentId(entryAp.getId());
            TextField field = new TextField();
            field.setId(number);
            field.setKey(number);
            field.setName(new LocaleString(name));
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }

        // 操作列移到最后
        List<ControlAp<?>> items = entryAp.getItems();
        // Moves the operation column to the end, after the added fields. Example: [checkitemvar,
        // checkoperationvar] plus p1 gives [checkitemvar, checkoperationvar, p1], then
        // [checkitemvar, p1, checkoperationvar]. Optional.get throws NoSuchElementException if the
        // column is absent.
        ControlAp<?> controlAp = items.stream().filter(n -> "checkoperationvar".equals(n.getKey())).findFirst().get();
        items.remove(controlAp);
        items.add(controlAp);

        return entryAp;

    }

    /**
     * 动态属性
     *
     * @param e 动态属性事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Replaces the entity type with a clone that has the variable properties added, so the
        // original shared type is not changed. A clone failure is rethrown as DmwBizException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new DmwBizException(exp, exp.getMessage());
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one text property per autoFields entry on checkparamentry, named by the field
     * number and captioned by the field name. dbIgnore keeps them out of this form's own storage;
     * saveParamDeal writes the values into autoparam_tag of the project instead.
     */
    private void registDynamicProps(MainEntityType newMainType) {

        EntryType entryType = (EntryType) newMainType.getAllEntities().get("checkparamentry");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");
        String guideFormId = this.getModel().getDataEntityType().getName();
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(guideFormId, projectID);
        for (Map.Entry<String, String> param : params.entrySet()) {
            String number = param.getKey();
            String name = param.getValue();
            TextProp textProp = new TextProp();
            textProp.setName(number);
            textProp.setDisplayName(new LocaleString(name));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            entryType.registerSimpleProperty(textProp);
        }
    }

    /**
     * 操作执行前触发。可在确认或提交等功能对输入的数据进行校验，并决定是否执行本次操作。
     * 如果操作请求不合法，则可以通过设置cancel为true的方式来阻止后面的执行流程。
     *
     * @param args 事件源对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks rules before an entry-row operation and cancels it through args when a rule
        // fails. Each case reads the current row of its grid, so the operation applies to that row
        // only.
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();


        switch (opKey) {
            case "check":
                // 校验检查状态
                int selectRow = this.getView().getModel().getEntryCurrentRowIndex("checktreeentryentity");
                String checkStatus = (String) this.getView().getModel().getValue("checkstatus", selectRow);
                // Only rows with status C or A may be checked; the tip text names them as failed
                // and not started.
                if (!"C".equals(checkStatus) && !"A".equals(checkStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅允许执行不通过或未开始检查项。",
                            "MigrateUserGuideFormPlugin_0",
                            "imsc-dmw-platform",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // checkProjectStatus cancels by itself when the project is complete; the
                // connection check runs only when it returned true.
                boolean isContinue = checkProjectStatus(args);
                if (isContinue) {
                    boolean isCheck = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "check");
                    args.setCancel(isCheck);
                }
                break;
            case "ignorecheck": {
                // 校验检查状态及是否必须检查项
                int selectRowIndex = this.getModel().getEntryCurrentRowIndex("checktreeentryentity");
                DynamicObject checkItemSimple = (DynamicObject) this.getModel().getValue("checkitem", selectRowIndex);
                String chemitemFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
                if (StringUtil.isNotEmpty(chemitemFormId)) {
                    DynamicObject checkItem = BusinessDataServiceHelperUtils
                            .loadSingle(checkItemSimple.getPkValue(), chemitemFormId);
                    // 检查状态不是检查为不通过或是检查项必填检查都不允许标记忽略
                    String entryCheckStatus = (String) this.getModel().getValue("checkstatus", selectRowIndex);
                    // Ignoring needs a failed row and an item that is not required. When the check
                    // item form id cannot be found, this rule is skipped and only the project
                    // status check below applies.
                    if (!"C".equals(entryCheckStatus) || checkItem.getBoolean("isrequired")) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许标记不通过且非必须检查通过检查项。",
                                "MigrateUserGuideFormPlugin_1",
                                "imsc-dmw-platform",
                                new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // The result is not needed here because checkProjectStatus sets cancel itself.
                checkProjectStatus(args);
                break;
            }
            case "manualexec":
                beforeManualExec(args);
                break;
            case "markcomplete": {
                // 判断迁移状态
                int executeSelectRowIndex = this.getView().getModel().getEntryCurrentRowIndex("migtreeentryentity");
                String migrateEntryStatus = (String) this.getView().getModel().getValue("migratestatus", executeSelectRowIndex);
                String executeType = (String) this.getView().getModel().getValue("migrateexecutetype", executeSelectRowIndex);
                // Execute type "2" also allows status B; other types allow only A, D and E. Each
                // tip text lists the state names allowed for its branch.
                if ("2".equals(executeType)) {
                    boolean fileFlag = "B".equals(migrateEntryStatus)
                            || "A".equals(migrateEntryStatus)
                            || "D".equals(migrateEntryStatus)
                            || "E".equals(migrateEntryStatus);
                    if (!fileFlag) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许标记完成未迁移、迁移中、迁移失败、部分成功的迁移对象。",
                                "MigrateUserGuideFormPlugin_3",
                                "imsc-dmw-platform",
                                new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    boolean fileFlag = "A".equals(migrateEntryStatus)
                            || "D".equals(migrateEntryStatus)
                            || "E".equals(migrateEntryStatus);
                    if (!fileFlag) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许标记完成未迁移、迁移失败、部分成功的迁移对象。",
                                "MigrateUserGuideFormPlugin_4",
                                "imsc-dmw-platform",
                                new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                checkProjectStatus(args);
                break;
            }
            // Reverting one variable row needs the revert permission, project status A or C, and a
            // current row that has not passed (D).
            case "revertsingle": {
                PermissionHelper.checkPermission(this.getView(), "dmw_migrateproject", "4TP+RZP+11MC");
                String projectStatus = getProjectStatus();
                if (!"A".equals(projectStatus) && !"C".equals(projectStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅数据迁移状态为“未开始”或“检查不通过”时，允许使用该操作按钮。",
                            "MigrateUserGuideFormPlugin_39",
                            "imsc-dmw-platform",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                int currentRow = getView().getModel().getEntryCurrentRowIndex("checkparamentry");
                String paramStatus = (String) getView().getModel().getValue("checkstatusvar", currentRow);
                if ("D".equals(paramStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能恢复检查状态为“通过”状态检查范围变量参数。",
                            "MigrateUserGuideFormPlugin_40",
                            "imsc-dmw-platform",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                checkProjectStatus(args);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 操作执行后触发。
     *
     * @param afterDoOperationEventArgs 事件源对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after an operation succeeds and hands it to the helper for that operation key.
        super.afterDoOperation(afterDoOperationEventArgs);
        MigrateUserGuideCheckHelper checkHelper = getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateExcuteHelper = getMigrateUserGuideExcuteHelper();

        FormOperate op = (FormOperate) afterDoOperationEventArgs.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "check":
                // 单个检查
                checkHelper.singleCheck();
                break;
            case "ignorecheck":
                // 标记忽略
                checkHelper.ignoreCheck();
                break;
            case "toisclog":
                // 查看日志
                checkHelper.viewlog();
                break;
            case "manualexec":
                // 手工执行
                migrateExcuteHelper.singleMigrate(this);
                break;
            case "markcomplete": {
                // The permission is checked after the operation. The old status is read before
                // markComplete, because marking changes the row.
                PermissionHelper.checkPermission(this.getView(), "dmw_migrateproject", "4M/HAKWAHJKO");
                int selectRowIndex = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
                Object migrateStatus = this.getModel().getValue("migratestatus", selectRowIndex);
                boolean isSucess = migrateExcuteHelper.markComplete();
                MigrateUserGuideProjectHelper.setExecCountData(getView());
                if (isSucess) {
                    // 人工迁移中的对象标记完成后，仍有未完成对象时继续重试迁移
                    DynamicObject selectEntryDynObj = this.getModel().getEntryRowEntity("migtreeentryentity", selectRowIndex);
                    // When a manual-type row (executetype "2") that was in status B has been
                    // marked complete, migration is retried if any row is still not C or G, so the
                    // remaining objects go on running.
                    if ("2".equals(selectEntryDynObj.getString("migrateexecutetype")) && "B".equals(migrateStatus)) {
                        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("migtreeentryentity");
                        // Rows with status C or G count as finished; every other row keeps the
                        // retry going.
                        List<DynamicObject> unCompleteEntryList = entryColl.stream().filter(o -> !"C".equals(o.getString("migratestatus")) && !"G".equals(o.getString("migratestatus"))).collect(Collectors.toList());
                        if (!CommonUtils.isNull(unCompleteEntryList)) {
                            migrateExcuteHelper.retryMigrateClick(this);
                        }
                    }
                }
                break;
            }
            case "manualpage":
                int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
                migrateExcuteHelper.openManualPage(selectRow);
                break;
            case "viewcommunity":
                openMigrateExeCommunityUrl();
                break;

            case "revertsingle":
                revertCheckParamSingle();
                break;
            case "executeverify":

                MigrateUserGuideExcuteHelper.executeVerify(getView());
                break;
            default:
                break;
        }
    }

    /**
     * Puts the default values back on the current variable row. It queries the defaults of that
     * row's check item, one result row per parameter, and writes them to every grid row that uses
     * the same item, because the map holds only that one item.
     */
    private void revertCheckParamSingle() {
        int currentRow = this.getModel().getEntryCurrentRowIndex("checkparamentry");
        DynamicObjectCollection paramEntry = this.getModel().getEntryEntity("checkparamentry");
        DynamicObject checkItemVar = (DynamicObject) this.getModel().getValue("checkitemvar", currentRow);
        QFilter filter = new QFilter("id", "=", checkItemVar.getPkValue());
        String checkFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
        DynamicObjectCollection checkItems = QueryServiceHelper.query(checkFormId, "id,paramentry.varsign.number,paramentry.defaultvalue", filter.toArray());
        Map<Long, Map<String, Object>> map = new HashMap<>(8);
        for (DynamicObject checkItem : checkItems) {
            // The query returns one row per parameter, so putIfAbsent groups them under one item
            // id. Example: item 101 with parameters a=1 and b=2 gives {101: {imscdmw_a: "1",
            // imscdmw_b: "2"}}.
            map.putIfAbsent(checkItem.getLong("id"), new HashMap<>(4));
            Map<String, Object> mapParam = map.get(checkItem.getLong("id"));
            mapParam.put("imscdmw_" + checkItem.getString("paramentry.varsign.number"),
                    checkItem.getString("paramentry.defaultvalue"));
        }
        for (int i = 0; i < paramEntry.size(); i++) {
            DynamicObject entry = (DynamicObject) paramEntry.get(i);
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            // Rows of other check items find no map and keep their values.
            Map<String, Object> paramValue = map.get(check.getPkValue());
            if (MapUtils.isNotEmpty(paramValue)) {
                for (Map.Entry<String, Object> paramVar : paramValue.entrySet()) {
                    getModel().setValue(paramVar.getKey(), paramVar.getValue(), i);
                }
            }
        }
        // The grid is refreshed after all writes, and dealFieldLock then applies the locking rules
        // again.
        this.getView().updateView("checkparamentry");
        MigrateUserGuideProjectHelper.dealFieldLock(getView());
    }

    /**
     * 值改变事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is used; its row index is -1 for header fields.
        String name = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();

        switch (name) {
            case "migrationmodel":
                // 变更迁移模式
                migrateModelChanged(name, oldValue);
                break;
            case "beginperiodmonth":
            case "beginperiodyear":
                // 变更期间年月
                dataChangeDeal(name, oldValue);
                break;
            case "mulmigratescheme":
                // 变更迁移方案
                schemeChangeDeal(name, oldValue);
                break;
            case "easorgrangef7":
                // 组织赋值
                checkMigrateStatus(name, oldValue);
                migScopeAssign();
                break;
            case "checkrepairtype":
                // 修复方式
                openRepairPage(row, true);
                break;
            case "migbotp":
                MigrateUserGuideRelationHelper.judgeBotpMigration(this.getView(), row, (Boolean) newValue);
                break;
            case "migdap":
                MigrateUserGuideRelationHelper.judgeDapMigration(this.getView(), row, (Boolean) newValue);
                break;
            case "migrecord":
                MigrateUserGuideRelationHelper.judgeRecordMigration(this.getView(), row, (Boolean) newValue);
                break;
            case "enableinvaliddata":
                MigrateUserGuideRelationHelper.judgeInvalidMigration(this.getView(), row, (Boolean) newValue, "enableinvaliddata", "enableinvaliddata");
                break;
            case "disableinvaliddata":
                MigrateUserGuideRelationHelper.judgeInvalidMigration(this.getView(), row, (Boolean) newValue, "enableinvaliddata", "disableinvaliddata");
                break;
            case "sortnumexec":
                MigrateUserGuideRelationHelper
                        .recordChangeData(getView(), this.getModel().getEntryEntity("treeentryentity"), new int[]{row}, false);
                break;
            case "begindate":
                verifyDateFormat();
                migScopeAssign();
                break;
            case "advancedset":
                setAdvancedVisibility();
                break;
            case "adjustcheckbox":
                setAdjustBox(row);
                break;
            default:
                break;
        }
        // After the case handling, any edit of a dynamic variable column that changes the value
        // sets isupdatedata=1, so leaving the parameter tab asks to save.
        Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(getModel().getDataEntity().getDataEntityType().getName(), getProjectId());

        if (autoFields.containsKey(name) && !newValue.equals(oldValue)) {
            this.getView().getPageCache().put("isupdatedata", "1");

        }
        // Runs for every property name; only names in MARK_NEED_SAVE and advancedset have an
        // effect.
        judgeWhetherNeedSave(name);
    }

    /**
     * 加载进度条事件
     *
     * @param progressEvent 事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Handles ticks from all bars. The check task and its checkitemids are read from the
        // cached check task id before any branch, so each tick queries the scheduler even for
        // execution bars.
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String progressBarKey = progressBar.getKey();
        MigrateUserGuideCheckHelper checkHelper = getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = getMigrateUserGuideExcuteHelper();

        String checkTaskId = this.getView().getPageCache().get("check_taskid_cache");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        // 获取自定义参数
        Map<String, Object> customData = ScheduleHelper.getTaskCustomData(checkTask);
        List<Long> checkItemIdList = (List<Long>) customData.get("checkitemids");

        // The two main bars pass progress to the helpers; the two *_show bars only refresh the
        // shown percentage for the current project status.
        if ("check_progressbarap".equals(progressBarKey)) {
            // 检查进度条
            checkHelper.checkOnProgress(progressEvent, checkItemIdList);
        } else if ("exec_progressbarap".equals(progressBarKey)) {
            // 执行进度条
            MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            migrateHelper.execOnProgress(progressEvent, this);
            // After each execution tick a manual object may be in progress, so the manual-handling
            // prompt is checked again; param_showmanual keeps it to one prompt.
            showManualPageProcess();
        } else if ("check_progressbar_show".equals(progressBarKey)) {
            // 检查进度条数字展示
            checkHelper.setCheckProgressPercent(progressEvent, getProjectStatus());
        } else if ("exec_progressbar_show".equals(progressBarKey)) {
            // 执行进度条数字展示
            migrateHelper.setExecProgressPercent(progressEvent, getProjectStatus());
        }
    }

    /**
     * F7选择事件
     *
     * @param beforeF7SelectEvent 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The scheme picker is filtered by migration model. The org picker gets the pk of the
        // current link in its custom parameters and a list plugin, so it can list organizations of
        // that source.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("mulmigratescheme".equals(name)) {
            migrateSchemeF7(beforeF7SelectEvent);
        } else if ("easorgrangef7".equals(name)) {
            long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject) getModel().getValue("dblink"));
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 传递迁移连接id
            formShowParameter.setCustomParam("linkId", dbLinkId);
            formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");
        }
    }

    /**
     * tab选择事件
     *
     * @param tabSelectEvent 事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Resets visibility, stops both number bars, then prepares only the selected tab and
        // starts only its bar. Because the bars stop on every switch, a hidden tab never keeps
        // polling.
        String tabKey = tabSelectEvent.getTabKey();
        MigrateUserGuideInterfaceHelper.setAllVisibleValid(this.getView());
        String projectStatus = getProjectStatus();
        ProgressBar checkProgressShow = (ProgressBar) this.getView().getControl("check_progressbar_show");
        checkProgressShow.stop();
        ProgressBar execProgressShow = (ProgressBar) this.getView().getControl("exec_progressbar_show");
        execProgressShow.stop();
        switch (tabKey) {
            case "tabpageap1":
                migrateBaseInfoTab();
                String status = getProjectStatus();
                MigrateUserGuideInterfaceHelper.setBuildVisibleValid(this.getView(), status);
                break;
            case "tabpageap2":
                // Turns off the sx editor property of two check grid columns on the client.
                IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod("checktreeentryentity", "setColEditorProp", new Object[]{"repairillust", "sx", Boolean.FALSE});
                clientViewProxy.invokeControlMethod("checktreeentryentity", "setColEditorProp", new Object[]{"checkdetail_show", "sx", Boolean.FALSE});

                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), projectStatus);
                MigrateUserGuideInterfaceHelper.setCheckVisibleValid(this.getView());
                checkProgressShow.start();
                MigrateUserGuideInterfaceHelper.setMigScopeVisibility(this.getView());
                MigrateUserGuideProjectHelper.setMigCountData(this.getView());
                // For statuses F, E, H and G the start and retry check buttons stay visible but
                // disabled.
                if ("F".equals(projectStatus) || "E".equals(projectStatus) || "H".equals(projectStatus) || "G".equals(projectStatus)) {
                    getView().setVisible(Boolean.TRUE, "startcheck", "retrycheck");
                    getView().setEnable(Boolean.FALSE, "startcheck", "retrycheck");
                }
                MigrateUserGuideProjectHelper.dealFieldLock(getView());
                getView().updateView("checkparamentry");
                checkParamStatusLockDeal(projectStatus);
                // Only the EAS guide has the inner parameter tab. For status A with variable rows
                // it opens the parameter tab with its own buttons; with no rows it opens the check
                // tab and hides the parameter tab. Any other status always opens the check tab.
                String name = this.getModel().getDataEntity().getDataEntityType().getName();
                if ("dmw_migrateuserguide_eas".equals(name)) {
                    this.getView().setVisible(Boolean.TRUE, "gocheckparam");
                    Tab tabar = (Tab) getView().getControl("tabap");
                    DynamicObjectCollection check = getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
                    if ("A".equals(projectStatus)) {
                        if (CollectionUtils.isEmpty(check)) {
                            tabar.activeTab("tabpageap5");
                            this.getView().setVisible(Boolean.FALSE, "tabpageap", "gocheckparam");
                        } else {
                            checkParamPage();
                            MigrateUserGuideProjectHelper.checkItemParamPageDeal(this.getView());
                            this.getView().setVisible(Boolean.TRUE, "tabpageap");
                            tabar.activeTab("tabpageap");
                        }
                    } else {
                        // 检查变量
                        if (CollectionUtils.isEmpty(check)) {
                            this.getView().setVisible(Boolean.FALSE, "tabpageap", "gocheckparam");
                        }
                        tabar.activeTab("tabpageap5");
                    }
                }
                break;
            case "tabpageap3":
                MigrateUserGuideInterfaceHelper.setExecVisibleValid(this.getView());
                MigrateUserGuideInterfaceHelper.setMigScopeVisibility(this.getView());
                MigrateUserGuideInterfaceHelper.setExecEntryVisibility(this.getView());
                MigrateUserGuideProjectHelper.setExecCountData(this.getView());
                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), projectStatus);
                execProgressShow.start();
                // Start and background migration are shown only for status D or A.
                if ("D".equals(projectStatus) || "A".equals(projectStatus)) {
                    this.getView().setVisible(Boolean.TRUE, "startmigrate", "migratebackground");
                }
                break;
            case "tabpageap4":
                MigrateUserGuideInterfaceHelper.setMigScopeVisibility(this.getView());
                MigrateUserGuideInterfaceHelper.setAdjustVisibleValid(this.getView());
                break;
            case "tabpageap5": {
                //数据项检查
                MigrateUserGuideInterfaceHelper.setCheckVisibleValid(this.getView());
                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), projectStatus);
                DynamicObjectCollection check = getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
                if (CollectionUtils.isNotEmpty(check)) {
                    getView().setVisible(Boolean.TRUE, "gocheckparam");
                }
                if ("F".equals(projectStatus) || "E".equals(projectStatus) || "H".equals(projectStatus) || "G".equals(projectStatus)) {
                    getView().setVisible(Boolean.TRUE, "startcheck", "retrycheck");
                    getView().setEnable(Boolean.FALSE, "startcheck", "retrycheck");
                }
                // Leaving unsaved variable edits sends the user back to the parameter tab with a
                // save confirm; the key tabpageap5 tells the callback where to go on No.
                checkParamUpdate("tabpageap5");
                break;
            }
            case "tabpageap":
                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), projectStatus);
                checkParamPage();
                checkParamStatusLockDeal(projectStatus);
                break;
            default:
                break;
        }
    }

    /**
     * Sets isNeedSave=yes for fields in MARK_NEED_SAVE. advancedset is in that set, yet under
     * statuses E, G, F and H it is overwritten with "no", so toggling it after migration has
     * started does not force a save.
     */
    private void judgeWhetherNeedSave(String mark) {
        if (MARK_NEED_SAVE.contains(mark)) {
            this.getView().getPageCache().put("isNeedSave", "yes");
        }

        if ("advancedset".equals(mark)) {
            String status = getProjectStatus();
            if ("E".equals(status) || "G".equals(status) || "F".equals(status) || "H".equals(status)) {
                this.getView().getPageCache().put("isNeedSave", "no");
            }
        }
    }

    /**
     * Switches the check tab buttons to parameter editing: the run and navigation buttons are
     * hidden, and go-check and save are shown.
     */
    private void checkParamPage() {
        getView().setVisible(Boolean.FALSE, "startcheck",
                "gocheckparam",
                "retrycheck",
                "checkbackground", "btnnext", "gocheckparam");
        getView().setVisible(Boolean.TRUE, "gocheck", "saveparamvalue");
    }

    /**
     * Returns true and asks to save when variable edits are pending (isupdatedata=1) and the user
     * has not just declined (isclickcheck not 1). The confirm carries key as its custom value.
     */
    private boolean checkParamUpdate(String key) {
        IPageCache pageCache = getView().getPageCache();
        String isClickCheckItem = pageCache.get("isclickcheck");
        String value = pageCache.get("isupdatedata");
        if ("1".equals(value) && !"1".equals(isClickCheckItem)) {
            Tab tabar = (Tab) getView().getControl("tabap");
            tabar.activeTab("tabpageap");
            String msg = ResManager.loadKDString("该页签数据已被修改，是否确认保存修改数据？",
                    "MigrateUserGuideFormPlugin_38",
                    "imsc-dmw-platform", new Object[0]);
            getView().showConfirm(msg, "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("callback_isupdatedata"), null, key);
            // Returns true only after the parameter tab was activated and the confirm shown.
            return true;
        } else {
            // isclickcheck is set by the No callback right before it activates tabpageap5. That
            // activation calls here again, the flag skips the prompt once, and this line clears
            // it.
            pageCache.remove("isclickcheck");
        }
        return false;
    }

    /**
     * Batch update and revert are enabled only for status A or C; save is enabled for A, B or C.
     */
    private void checkParamStatusLockDeal(String projectStatus) {
        if (!"A".equals(projectStatus) && !"C".equals(projectStatus)) {
            this.getView().setEnable(Boolean.FALSE, "batchupdateparam");
            this.getView().setEnable(Boolean.FALSE, "revertparam");
        } else {
            this.getView().setEnable(Boolean.TRUE, "batchupdateparam");
            this.getView().setEnable(Boolean.TRUE, "revertparam");

        }
        if (!"A".equals(projectStatus) && !"C".equals(projectStatus) && !"B".equals(projectStatus)) {
            this.getView().setEnable(Boolean.FALSE, "saveparamvalue");
        } else {
            this.getView().setEnable(Boolean.TRUE, "saveparamvalue");

        }

    }

    /**
     * 树型控件节点单击
     *
     * @param evt 事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only the scope tree is handled.
        if (((TreeView) evt.getSource()).getKey().equals(TREE_VIEWAP)) {
            handleScopeTree();
        }
    }

    /**
     * 添加单元格点击事件
     *
     * @param cellClickEvent 点击事件
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // The switch is on field key only, so the same key in any of the three registered grids
        // takes the same branch.
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        switch (fieldKey) {
            case "repairillust":
                openRepairPage(row, false);
                break;
            case "community_show":
                openCommunityUrl(row);
                break;
            case "repaircolumn_show":
                execRepair(row);
                break;
            case "repairlog_show":
                openLogPage(row);
                break;
            case "checkrepairtype":
                setRepairTypeVisible(row);
                break;
            case "checkdetail_show":
                openCheckDetailPage(row);
                break;
            default:
                break;
        }
    }

    /**
     * 双击事件
     * @param cellClickEvent 点击事件
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 消息框回调事件
     *
     * @param messageBoxClosedEvent 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Continues a flow after the user answers a confirm, chosen by callback id.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MigrateUserGuideCheckHelper checkHelper = getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = getMigrateUserGuideExcuteHelper();
        // A new sort helper is made on each callback and used only by the save and
        // default-numbering cases.
        MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(getView());
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // On Yes: sort the scope rows by execution number, build check and execution entries,
            // build cards by scheme, then save. Only a successful save clears the changed flag,
            // moves to the check tab and clears schemeIsChanged and isNeedSave. On No the user
            // stays on the first tab, since the next click was cancelled.
            case PROJECT_SAVE_CALLBACK:
                // 保存项目确认
                if (MessageBoxResult.Yes.equals(result)) {
                    // 对分录进行排序
                    lTreeHelper.sortByExecNum(this.getModel().getEntryEntity("treeentryentity"), "dmw_migrateproject");
                    // 构建检查项、执行项分录
                    MigrateUserGuideRelationHelper.buildCheckAndExecEntries(this.getView());
                    // 按方案构建卡片分录
                    MigrateUserGuideProjectHelper.buildCardEntryByScheme(this.getView());
                    boolean isSuccess = MigrateUserGuideProjectHelper.saveProject(this.getView());
                    if (isSuccess) {
                        this.getModel().setDataChanged(false);
                        Tab tab = (Tab) this.getView().getControl("guidecontent");
                        tab.activeTab("tabpageap2");
                        this.getView().getPageCache().put("schemeIsChanged", null);
                        this.getView().getPageCache().put("isNeedSave", null);
                    }
                }
                break;
            case MODEL_UPDATE_CALLBACK:
                // 迁移模式修改
                modelUpdateCallBack(messageBoxClosedEvent);
                break;
            case DATA_UPDATE_CALLBACK:
                // 迁移信息修改
                dataUpdateCallBack(messageBoxClosedEvent);
                break;
            // Both background confirms go to the check helper's toBackground and differ only in
            // the task id field they read.
            case CHECK_TO_BACKGROUND_CONFIRM: {
                // 检查后台执行
                String checkTaskId = (String) this.getModel().getValue("checktaskid");
                checkHelper.toBackground(messageBoxClosedEvent, checkTaskId);
                break;
            }
            case MIGRATE_TO_BACKGROUND_CONFIRM: {
                // 迁移后台执行
                String execTaskId = (String) this.getModel().getValue("exectaskid");
                checkHelper.toBackground(messageBoxClosedEvent, execTaskId);
                break;
            }
            case "interruptCheckConfirm":
                // 结束检查
                checkHelper.interruptCheck(messageBoxClosedEvent);
                break;
            case INTERRUPT_MIGRATE_CONFIRM:
                // 结束迁移
                migrateHelper.interruptMigrate(messageBoxClosedEvent);
                break;
            case EXECUTE_AGAIN_CALLBACK:
                // 手工执行再次确认
                migrateHelper.manualExecAgain(messageBoxClosedEvent, this);
                break;
            // Yes renumbers from defaults even though rows already had numbers; verifyHaveExecNum
            // raised this box.
            case "callback_execnum":
                // 默认生成执行序号
                if (MessageBoxResult.Yes.equals(result)) {
                    lTreeHelper.sortByDefault(this.getModel().getEntryEntity("treeentryentity"), "dmw_migrateproject");
                    this.getView().getPageCache().put("isNeedSave", "yes");
                }
                break;
            // The custom value is the row seq set by showManualPageProcess, counted from 1, so 1
            // is subtracted. Example: seq "3" opens the page for row index 2.
            case "manualpage":
                if (MessageBoxResult.Yes.equals(result)) {
                    String customVaule = messageBoxClosedEvent.getCustomVaule();
                    if (StringUtils.isNotEmpty(customVaule)) {
                        getMigrateUserGuideExcuteHelper().openManualPage(Integer.parseInt(customVaule) - 1);
                    }
                }
                break;
            // No drops the edits and resumes the navigation named in the custom value: btnprev
            // goes to base info, gocheck or tabpageap5 goes to the check tab and sets isclickcheck
            // so the next checkParamUpdate skips the prompt. Any other answer saves the variable
            // values and does not resume the navigation.
            case "callback_isupdatedata": {
                if (MessageBoxResult.No.equals(result)) {
                    String customVaule = messageBoxClosedEvent.getCustomVaule();
                    if (StringUtils.isNotEmpty(customVaule)) {
                        if ("btnprev".equals(customVaule)) {
                            Tab tab = (Tab) this.getView().getControl("guidecontent");
                            tab.activeTab("tabpageap1");
                        } else if ("gocheck".equals(customVaule) || "tabpageap5".equals(customVaule)) {
                            Tab tabar = (Tab) this.getView().getControl("tabap");
                            tabar.activeTab("tabpageap5");
                            getView().getPageCache().put("isclickcheck", "1");
                        }
                    }
                } else {
                    saveParamDeal();
                }
                break;
            }
            case "manualexec":
                if (MessageBoxResult.Yes.equals(result)) {
                    // execRowStatus was cached by beforeManualExec. Rows already finished (G or C)
                    // get a second confirm that leads to EXECUTE_AGAIN_CALLBACK.
                    String rowStatus = this.getView().getPageCache().get("execRowStatus");
                    if ("G".equals(rowStatus) || "C".equals(rowStatus)) {
                        String msg = ResManager.loadKDString("该对象已完成迁移，请确认是否再次迁移？",
                                "MigrateUserGuideFormPlugin_2",
                                "imsc-dmw-platform", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(EXECUTE_AGAIN_CALLBACK));

                    }
                    // After any of these Yes answers check_conn_config_diff is set to yes.
                    getView().getPageCache().put("check_conn_config_diff", "yes");
                }
                break;
            case "retrymigrate":
                if (MessageBoxResult.Yes.equals(result)) {
                    migrateHelper.retryMigrateClick(this);
                    getView().getPageCache().put("check_conn_config_diff", "yes");

                }
                break;
            case "startmigrate":
                if (MessageBoxResult.Yes.equals(result)) {
                    migrateHelper.startMigrateClick(this);
                    getView().getPageCache().put("check_conn_config_diff", "yes");

                }
                break;
            case "retrycheck":
                if (MessageBoxResult.Yes.equals(result)) {
                    checkHelper.retryCheckClick();
                    getView().getPageCache().put("check_conn_config_diff", "yes");

                }
                break;
            case "startcheck":
                if (MessageBoxResult.Yes.equals(result)) {
                    checkHelper.startCheckClick();
                    getView().getPageCache().put("check_conn_config_diff", "yes");
                }
                break;
            case "check":
                if (MessageBoxResult.Yes.equals(result)) {
                    checkHelper.singleCheck();
                    getView().getPageCache().put("check_conn_config_diff", "yes");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 表单弹框回调事件
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String eventActionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // Return data is cast to a map before the null check. Each dialog case below returns when
        // nothing came back, except the link dialog, which always refreshes the link status.
        Map<String, Object> map = (Map<String, Object>) retData;
        // 根据业务逻辑，分发不同事件
        switch (eventActionId) {
            case "dmw_repair_description":
                if (retData != null) {
                    repairDescription(map);
                }
                break;
            case "dmw_repair_confirm":
                if (retData != null) {
                    repairConfirm(map);
                }
                break;
            case "dmw_exec_progress":
                if (retData != null) {
                    repairProgress(map);
                }
                break;
            case "dmw_res_import_manual":
            case "dmw_res_import_online":
                if (retData != null) {
                    updateEntry();
                }
                break;
            case "dmw_batchupdate_param":
                if (retData != null) {
                    updateCheckParamEntry(map);
                }
                break;
            case "dmw_revert_checkparam":
                if (retData != null) {
                    revertCheckParamBatch(map);
                }
                break;
            case "dmw_easdblink":
                setLinkStatus();
                break;
            default:
                break;
        }
    }


    /**
     * 释放页面数据加锁
     *
     * @param e 事件
     */
    @Override
    public void pageRelease(EventObject e) {
        // A page in edit status releases the modify mutex held on the project id; other statuses
        // release nothing.
        Object id = getView().getFormShowParameter().getCustomParam("projectid");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
            if (StringUtil.isNotEmpty(projectFormId)) {
                MutexHelper.release(projectFormId, "modify", (String.valueOf(id)));
            }
        }
    }


    /**
     * 判断是否需要锁定
     *
     * @param e 事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        // Runs after each bind of the scope grid, because initialize registered this listener on
        // treeentryentity.
        controlLock();
    }


    /**
     * 更新迁移方案
     */
    private void updateEntry() {
        // Called after a resource import dialog closes. schemeIdList is a cached JSON list of
        // scheme ids; scope rows whose scheme is in it get their scheme cell refreshed, and then
        // the whole execution grid is refreshed.
        String tempStr = this.getView().getPageCache().get("schemeIdList");
        List<Long> schemeIdList = JSON.parseObject(tempStr, List.class);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject scheme = entry.getDynamicObject("scheme");
            if (!CommonUtils.isNull(scheme) && schemeIdList.contains(scheme.getLong("id"))) {
                this.getView().updateView("scheme", i);
            }
        }
        this.getView().updateView("migtreeentryentity");
    }

    /**
     * 迁移范围树点击
     */
    private void handleScopeTree() {
        // Rebuilds the scope entry for the clicked node and all nodes below it. The tree comes
        // from JSON cached under TREE_VIEWAP; node ids must parse as long values.
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP),
                TreeNode.class);
        TreeNode clickedNode = foundTreeNode(selectNodeId, rootNode);
        List<Long> selectNodeIds = new ArrayList<>(16);
        if (clickedNode != null) {
            setChildrenNodeIds(clickedNode, selectNodeIds);
            if (!CommonUtils.isNull(selectNodeIds)) {
                long migrateProjectId = MigrateUserGuideProjectHelper.getCurrentMigrationProjectId(this.getView());
                String schemeIsChanged = getView().getPageCache().get("schemeIsChanged");
                // With a saved project and no scheme change on this page, the scope comes from the
                // project's own objects. Otherwise, including after schemeChangeDeal set
                // schemeIsChanged, it is rebuilt from the chosen schemes.
                if (migrateProjectId != 0 && !"yes".equals(schemeIsChanged)) {
                    // 存在迁移项目,且未修改过方案
                    boolean isModify = MigrateUserGuideProjectHelper.isEntryChanged(this.getView(), migrateProjectId);
                    String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
                    if (StringUtil.isNotEmpty(projectFormId)) {
                        DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(
                                migrateProjectId, projectFormId);
                        // 从项目上获取迁移对象分录
                        DynamicObjectCollection migrateExecEntries = MigrateUserGuideProjectHelper
                                .buildMigObjFromProject(this.getView(), migrateProject, isModify);
                        // 构建迁移范围分录
                        MigrateUserGuideProjectHelper.buildScopeEntry(this.getView(), migrateExecEntries,
                                new ArrayList<>(selectNodeIds), "dmw_migrateproject");
                        // Keeps rows with an execution number and sorts them as numbers, not text:
                        // "9" comes before "10", while a string sort would put "10" first. A
                        // number that BigDecimal cannot parse throws.
                        List<DynamicObject> sortEntryList = migrateExecEntries.stream().filter(n -> {
                            String value = n.getString("sortnumexec");
                            return value != null && !value.isEmpty();
                        }).sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumexec")))).collect(Collectors.toList());
                        MigrateUserGuideProjectHelper.buildScopeEntryBySortEntryList(this.getView(), sortEntryList,
                                new ArrayList<>(selectNodeIds), "dmw_migrateproject");

                    }
                } else {
                    // 不存在迁移项目或方案已修改时，从迁移方案构建
                    MigrateUserGuideProjectHelper.buildScopeEntry(this.getView(),
                            MigrateUserGuideProjectHelper.buildMigObjFromMulScheme(this.getView(), true),
                            new ArrayList<>(selectNodeIds), "dmw_migratescheme");
                }
            }
        }
    }

    /**
     * 获取Tree节点
     *
     * @param nodeId   nodeId
     * @param rootNode 树根节点
     * @return Tree节点
     */
    private TreeNode foundTreeNode(String nodeId, TreeNode rootNode) {
        // Depth-first, parent before children; returns the first node whose id equals nodeId, or
        // null when none matches or the root is null.
        if (rootNode == null) {
            return null;
        }
        if (rootNode.getId().equals(nodeId)) {
            return rootNode;
        } else if (rootNode.getChildren() == null) {
            return null;
        } else {
            for (int i = 0; i < rootNode.getChildren().size(); i++) {
                TreeNode tempTreeNode = foundTreeNode(nodeId, (TreeNode) rootNode.getChildren().get(i));
                if (tempTreeNode != null) {
                    return tempTreeNode;
                }
            }
            return null;
        }
    }

    /**
     * 获取所有子节点
     *
     * @param rootNode    树根结点
     * @param selectNodeIds 树节ID
     */
    private void setChildrenNodeIds(TreeNode rootNode, List<Long> selectNodeIds) {
        // Adds the node, then its subtree in the same depth-first order. Example: node 5 with
        // child 6 (which has child 7) and child 8 gives [5, 6, 7, 8]. A non-numeric id throws
        // NumberFormatException.
        selectNodeIds.add(Long.valueOf(rootNode.getId()));
        if (rootNode.getChildren() != null) {
            for (int i = 0; i < rootNode.getChildren().size(); i++) {
                setChildrenNodeIds((TreeNode) rootNode.getChildren().get(i), selectNodeIds);
            }
        }
    }

    /**
     * 打开修复方式页面
     *
     * @param row     行号
     * @param isClear 是否清除修复日志ID
     */
    private void openRepairPage(int row, boolean isClear) {
        // Opens the repair description dialog for a check row. Only failed rows (C) with a check
        // item and a repair type qualify; others return quietly.
        DynamicObjectCollection checkItemList = getModel().getEntryEntity("checktreeentryentity");
        DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        String repairType = checkItemList.get(row).getString("checkrepairtype");
        if (!"C".equals(checkStatus) || checkItem == null || StringUtil.isEmpty(repairType)) {
            return;
        }
        String checkRepairType = checkItemList.get(row).getString("checkrepairtype");
        // 获取检查项选中的修复方案
        DynamicObjectCollection checkItemEntries = checkItem.getDynamicObjectCollection("entryentity");

        // Collects the check item's repair methods whose type matches the row's type, keyed by
        // method pk, with the four fields the dialog shows.
        Map<Object, Map<String, Object>> repairMethod = new HashMap<>(8);
        for (DynamicObject item : checkItemEntries) {
            if (checkRepairType.equals(item.getString("checkrepairtype"))) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("repairillust", item.getString("repairillust"));
                map.put("issupportrepair", item.get("issupportrepair"));
                map.put("community", item.get("community"));
                map.put("repairpage", item.get("repairpage"));
                repairMethod.put(item.getPkValue(), map);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_repair_description");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("checkItemEntries", repairMethod);
        parameter.setCustomParam("repairillust", getModel().getValue("repairillust", row));
        // The row is cached for repairDescription, which reads it when the dialog closes.
        getView().getPageCache().put("checkEntryRow", String.valueOf(row));
        parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairMethodEditPlugin");
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_repair_description"));
        getView().showForm(parameter);
        // When called from a change of repair type, the old explanation and repair ids are cleared
        // on the grid row and on the same row index of the saved project, and the new type is
        // saved. The cell click path passes false and keeps them. Grid rows and project rows must
        // keep the same order for this.
        if (isClear) {
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            if (StringUtil.isNotEmpty(projectFormId)) {
                Long projectId = this.getProjectId();
                DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(
                        projectId, projectFormId);
                DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
                // 将项目保存时修复日志原有数据清空
                checkItemEntry.get(row).set("repairillust", "");
                checkItemEntry.get(row).set("repairids", "");
                checkItemEntry.get(row).set("checkrepairtype", checkItemList.get(row).get("checkrepairtype"));
                getModel().setValue("repairillust", "", row);
                getModel().setValue("repairids", "", row);
                SaveServiceHelper.save(new DynamicObject[]{project});
            }
        }
    }

    /**
     * 打开社区链接
     *
     * @param row 行号
     */
    private void openCommunityUrl(int row) {
        // An empty link does nothing; otherwise the row's community URL opens.
        DynamicObjectCollection checkItemList = getModel().getEntryEntity("checktreeentryentity");
        String url = checkItemList.get(row).getString("community");
        if ("".equals(url)) {
            return;
        }
        this.getView().openUrl(url);
    }

    /**
     * 打开数据迁移社区链接
     *
     */
    private void openMigrateExeCommunityUrl() {
        // Uses the current execution row and opens its migration community URL unless it is empty.
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObjectCollection migExeEntryColl = getModel().getEntryEntity("migtreeentryentity");
        String url = migExeEntryColl.get(selectRow).getString("migratecommunity");
        if ("".equals(url)) {
            return;
        }
        this.getView().openUrl(url);
    }

    /**
     * 执行修复
     *
     * @param row 行号
     */
    private void execRepair(int row) {
        // Repairs one failed check row. Permission first; then a completed project (G) stops with
        // a tip. Only C rows with a non-empty repair action label go on.
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ195+J5E30");
        boolean isContinue = checkProjectStatus(null);
        if (!isContinue) {
            return;
        }
        DynamicObjectCollection checkItemList = getModel().getEntryEntity("checktreeentryentity");
        String repairColumn = checkItemList.get(row).getString("repaircolumn");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        String repairIllust = checkItemList.get(row).getString("repairillust");
        String repairType = checkItemList.get(row).getString("checkrepairtype");
        String repairPage = checkItemList.get(row).getString("repairpage");
        String repairOp = checkItemList.get(row).getString("repaircolumn_show");
        if (!"C".equals(checkStatus) || StringUtil.isEmpty(repairOp)) {
            return;
        }
        // 判断修复逻辑是否为空
        if (StringUtil.isNull(repairIllust)) {
            // Both kinds of repair need the repair explanation filled in first.
            this.getView().showTipNotification(ResManager.loadKDString("修复逻辑说明为空。",
                    "MigrateUserGuideFormPlugin_5",
                    "imsc-dmw-platform",
                    new Object[0]));
            return;
        }
        // Type A manual repair needs a configured repair page.
        if ("A".equalsIgnoreCase(repairType) && StringUtil.isEmpty(repairPage) && "handleRepair".equals(repairColumn)) {
            this.getView().showTipNotification(ResManager.loadKDString("该检查项手工修复页面为空。",
                    "MigrateUserGuideFormPlugin_33",
                    "imsc-dmw-platform",
                    new Object[0]));
            return;
        }
        // One-key repair opens a confirm dialog that returns the row; repairConfirm then starts
        // the progress dialog.
        if ("oneKeyRepair".equals(repairColumn)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_repair_confirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("row", row);
            parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairConfirmEditPlugin");
            parameter.setCloseCallBack(new CloseCallBack(this, "dmw_repair_confirm"));
            getView().showForm(parameter);
        } else if ("handleRepair".equals(repairColumn)) {
            // 获取检查日志
            CheckItemLog checkItemLog = getCheckItemLog(row);
            DynamicObject checkItemObj = ((DynamicObject) this.getModel().getEntryEntity("checktreeentryentity").get(row)).getDynamicObject("checkitem");
            // Type B manual repair opens the source-system handling page with the check log and
            // link id; any other type opens the target-side page named in repairpage.
            if ("B".equals(repairType)) {
                // 打开源系统处理页面
                handFixSrcSys(checkItemLog, checkItemObj);
            } else {
                // 打开星空处理页面
                MigrateCheckItemHelper.openXhFixPage(getView(), repairPage, checkItemLog);
            }
        }
    }

    /**
     * Opens the detail page only when the checkdetail_show value is non-empty.
     */
    private void openCheckDetailPage(int row) {

        CheckItemLog checkItemLog = getCheckItemLog(row);
        String checkDetail = (String) this.getModel().getValue("checkdetail_show");
        if (StringUtil.isNotEmpty(checkDetail)) {

            MigrateCheckItemHelper.openCheckDetailPage(getView(), checkItemLog, row);
        }

    }

    /**
     * Reads the check result JSON from the saved project's row with the same index. No project
     * form or empty JSON gives an empty CheckItemLog.
     */
    private CheckItemLog getCheckItemLog(int row) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // 获取迁移项目实体
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        if (StringUtil.isNotEmpty(projectFormId)) {
            Long projectId = this.getProjectId();
            DynamicObject projectEas = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
            DynamicObjectCollection checkEntryEntity = projectEas.getDynamicObjectCollection("checktreeentryentity");
            String result = checkEntryEntity.get(row).getString("checkresultresponse_tag");
            if (StringUtils.isNotEmpty(result)) {
                checkItemLog = JSON.parseObject(result, CheckItemLog.class);
            }
        }
        return checkItemLog;
    }

    /**
     * 打开源系统修复界面
     *
     * @param checkItemLog 检查日志
     * @param checkItemObj 检查项
     */
    private void handFixSrcSys(CheckItemLog checkItemLog, DynamicObject checkItemObj) {
        if (checkItemObj != null) {
            // The check item's own entity name serves as its form id, so the handling page loads
            // the right form type.
            String checkItemFormId = checkItemObj.getDynamicObjectType().getName();
            long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject) this.getModel().getValue("dblink"));
            MigrateCheckItemHelper.openHandFixPage(this.getView(), checkItemLog, dbLinkId, checkItemFormId);
        }
    }

    /**
     * 打开修复日志页面
     *
     * @param row 行号
     */
    private void openLogPage(int row) {
        // Opens the repair logs of a check row for this project: a list tab when there are
        // several, the single record in view mode when there is one, a tip when there are none.
        // Rows without the view label set by updateRepairStatus return at once.
        DynamicObjectCollection checkItemList = getModel().getEntryEntity("checktreeentryentity");
        // 无修复日志查看标识时不处理
        if (StringUtil.isEmpty(checkItemList.get(row).getString("repairlog_show"))) {
            return;
        }
        String repairLogFormId = MigrateUserGuideProjectHelper.getRepairLogFormIdByUserGuide(this.getView());
        if (StringUtil.isEmpty(repairLogFormId)) {
            return;
        }

        DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
        Long checkItemId = (Long) checkItem.getPkValue();
        QFilter logFilter = new QFilter("checkitem", "=", checkItemId);
        logFilter.and("migrateproject", "=", this.getProjectId());
        // Only primary keys are fetched, with no row limit; their count picks the page.
        List<Object> logIdList = QueryServiceHelper
                .queryPrimaryKeys(repairLogFormId, new QFilter[]{logFilter},
                        "id", -1);
        // 当存在多个修复记录时打开修复日志列表页面。
        if (logIdList.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(repairLogFormId);
            parameter.setFormId("bos_list");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(logFilter);
            parameter.setListFilterParameter(listFilterParameter);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            // 当存在1个修复记录时直接打开修复记录查看页面。
        } else if (logIdList.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(repairLogFormId);
            parameter.setPkId(logIdList.get(0));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
            // 当不存在修复记录时打开提示框提示。
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无修复日志。",
                    "MigrateUserGuideFormPlugin_7",
                    "imsc-dmw-platform",
                    new Object[0]));
        }
    }

    /**
     * 修复方式页面回调
     *
     * @param map 数据
     */
    private void repairDescription(Map<String, Object> map) {
        // Applies the method chosen in the repair description dialog. The row comes from
        // checkEntryRow, cached by openRepairPage. The same values go to the grid row and to the
        // same row of the saved project, which is then saved.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        if (StringUtil.isNotEmpty(projectFormId)) {
            int row = Integer.parseInt(this.getView().getPageCache().get("checkEntryRow"));
            Object repairIllust = map.get("repairillust");
            Object repairId = map.get("repairids");
            Boolean isSupportRepair = (Boolean) map.get("issupportrepair");
            String community = (String) map.get("community");
            String repairPage = (String) map.get("repairpage");
            String repairType = (String) getModel().getValue("checkrepairtype", row);
            Long projectId = this.getProjectId();
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
            DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
            DynamicObjectCollection checkItemList = getModel().getEntryEntity("checktreeentryentity");
            DynamicObject checkEntry = checkItemList.get(row);
            getModel().setValue("repairillust", repairIllust, row);
            getModel().setValue("repairids", repairId, row);
            // The repair column depends on support flag, row status, repair page and type
            // together, so they are passed as one call.
            MigrateUserGuideProjectHelper.setRepairColumn(this.getView(), row, isSupportRepair, checkEntry.getString("checkstatus"), repairPage, repairType);
            MigrateUserGuideProjectHelper.setCommnuity(this.getView(), row, community);
            checkItemEntry.get(row).set("repairillust", repairIllust);
            checkItemEntry.get(row).set("repairids", repairId);
            checkItemEntry.get(row).set("checkrepairtype", checkEntry.get("checkrepairtype"));
            checkItemEntry.get(row).set("issupportrepair", isSupportRepair);
            checkItemEntry.get(row).set("repairpage", repairPage);
            checkItemEntry.get(row).set("community", community);
            // 保存迁移项目
            SaveServiceHelper.save(new DynamicObject[]{project});
        }
    }

    /**
     * 修复一键修复页面回调
     *
     * @param map 回调参数
     */
    private void repairConfirm(Map<String, Object> map) {
        // Opens the progress dialog for a one-key repair of the returned row. repairids must hold
        // a single number, because Long.valueOf throws on any other text.
        int row = (Integer) map.get("row");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_exec_progress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject) this.getModel().getValue("dblink"));
        DynamicObject checkItemObj = (DynamicObject) this.getModel().getValue("checkitem", row);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        String value = (String) this.getModel().getValue("repairids", row);
        Long repairIllust = Long.valueOf(value);
        parameter.setCustomParam("projectid", this.getProjectId());
        parameter.setCustomParam("dblinkid", dbLinkId);
        parameter.setCustomParam("taskId", "");
        parameter.setCustomParam("repairIds", Collections.singletonList(repairIllust));
        // The dialog expects the result letter that statusConvert gives, not the row status.
        parameter.setCustomParam("checkresult", statusConvert((String) getModel().getValue("checkstatus", row)));
        parameter.setCustomParam("checkdetail", getModel().getValue("checkdetail_tag", row));
        CheckItemLog checkItemLog = getCheckItemLog(row);
        parameter.setCustomParam("checkItemLog", JSON.toJSONString(checkItemLog));
        Map<String, Object> data = new HashMap<>(8);
        // The repairbar task type and the single check item id tell the progress plugin what to
        // run; its close callback goes to repairProgress.
        data.put("taskTypeObj", "repairbar");
        parameter.setCustomParam("taskData", data);
        List<Long> checkItemIds = Collections.singletonList(checkItemId);
        parameter.setCustomParam("checkitemids", checkItemIds);
        parameter.setCustomParam("row", row);
        // 获取检查项表单标识
        String checkItemFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
        parameter.setCustomParam("checkitemFormId", checkItemFormId);
        parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.ProgressBarEditPlugin");
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_exec_progress"));
        this.getView().showForm(parameter);
    }

    /**
     * 将分录检查状态转换为检查结果标识
     *
     * @param nowStatus 检查状态
     * @return 检查结果标识
     */
    private String statusConvert(String nowStatus) {
        // Maps a row status to a result letter: B and C give "B", D and E give "A", any other
        // gives "C". Example: a failed row with status C sends "B".
        String newStatus;
        switch (nowStatus) {
            case "B":
            case "C":
                newStatus = "B";
                break;
            case "D":
            case "E":
                newStatus = "A";
                break;
            default:
                newStatus = "C";
                break;

        }
        return newStatus;
    }

    /**
     * 修复进度条
     *
     * @param map 数据
     */
    private void repairProgress(Map<String, Object> map) {
        // The dialog returns either a job id, which is cached with the row for updateRepairStatus,
        // or task info JSON whose id is used. The task info path keeps the row already cached.
        String repairJobId = (String) map.get("repair_jobid_cache");
        String taskInfo = (String) map.get("taskinfo");
        if (StringUtils.isNotBlank(repairJobId)) {
            this.getView().getPageCache().put("repair_jobid_cache", repairJobId);
            this.getView().getPageCache().put("row", String.valueOf(map.get("row")));
            updateRepairStatus(repairJobId);
        } else if (StringUtils.isNotBlank(taskInfo)) {
            Map<String, Object> taskMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo, Map.class);
            updateRepairStatus((String) taskMap.get("id"));
        }
    }

    /**
     * Writes values from the batch update dialog. The map key is the check item pk as a string and
     * its value is a map of field key to value. Example: {"101": {"p1": "5"}} sets p1 to 5 on
     * every row of item 101. Items missing from the map keep their values.
     */
    private void updateCheckParamEntry(Map<String, Object> map) {
        DynamicObjectCollection checkParams = getModel().getEntryEntity("checkparamentry");
        for (int i = 0; i < checkParams.size(); i++) {
            DynamicObject row = checkParams.get(i);
            Object checkItemId = row.getDynamicObject("checkitemvar").getPkValue();
            Map<String, Object> paramVlue = (Map<String, Object>) map.get(String.valueOf(checkItemId));
            if (MapUtils.isNotEmpty(paramVlue)) {
                for (Map.Entry<String, Object> paramRow : paramVlue.entrySet()) {
                    getModel().setValue(paramRow.getKey(), paramRow.getValue(), i);
                }
            }
        }
        this.getView().updateView("checkparamentry");
        MigrateUserGuideProjectHelper.dealFieldLock(getView());
    }

    /**
     * Puts defaults back for the fields listed by the revert dialog per item. For each listed key,
     * the default is taken from the item's parameter whose varsign number, prefixed with imscdmw_,
     * equals the key. Optional.get throws when no parameter matches.
     */
    private void revertCheckParamBatch(Map<String, Object> map) {
        DynamicObjectCollection checkParams = getModel().getEntryEntity("checkparamentry");
        for (int i = 0; i < checkParams.size(); i++) {
            DynamicObject row = checkParams.get(i);
            DynamicObject checkItem = row.getDynamicObject("checkitemvar");
            List<String> paramVlue = (List<String>) map.get(String.valueOf(checkItem.getPkValue()));
            if (CollectionUtils.isNotEmpty(paramVlue)) {
                DynamicObjectCollection paramentry = checkItem.getDynamicObjectCollection("paramentry");
                for (String key : paramVlue) {
                    String defaultValue = paramentry.stream()
                            .filter(n -> key.equals("imscdmw_" + n.getDynamicObject("varsign").getString("number")))
                            .map(n -> n.getString("defaultvalue")).findFirst().get();
                    getModel().setValue(key, defaultValue, i);
                }
            }
        }
        this.getView().updateView("checkparamentry");
        MigrateUserGuideProjectHelper.dealFieldLock(getView());
    }

    /**
     * 初始迁移引导页面组件默认显示
     */
    private void pageInitDeal() {
        // Sets default visibility before binding. Project name is hidden for new or copied guides,
        // org range and begin date for new ones. Start migrate and save are hidden every time.
        // Project info shows only when a project is cached; otherwise status A is applied.
        IFormView view = this.getView();
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        Object isCopy = view.getFormShowParameter().getCustomParam("isCopy");
        if (id == null || isCopy != null) {
            view.setVisible(Boolean.FALSE, "flexapprojectname");
        }
        if (id == null) {
            view.setVisible(Boolean.FALSE, "easorgrangef7", "begindate");
        }
        getView().setVisible(Boolean.FALSE, "startmigrate", "saveitem");
        if (isExistProject()) {
            getView().setVisible(Boolean.TRUE, "projectinfoap");
        } else {
            getView().setVisible(Boolean.FALSE, "projectinfoap");
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), "A");
        }

        Tab tab = (Tab) getView().getControl("guidecontent");
        if ("tabpageap1".equals(tab.getCurrentTab())) {
            getView().setVisible(Boolean.FALSE, "btnprev");
        }
        FormUtil.updateView(getView(), new String[]{"startcheck", "startmigrate", "projectinfoap", "saveitem"});
        // controlLock needs this flag to be set before it acts.
        this.getView().getPageCache().put(INITIALIZE, "yes");
    }

    /**
     * 默认页签赋值
     */
    private void migrateBaseInfoTab() {
        // Fills defaults only while the project number is empty, so an opened project keeps its
        // number and migration model.
        String value = (String) getModel().getValue("projectnumber");
        if (StringUtils.isNotEmpty(value)) {
            return;
        }
        // 当迁移项目编码值为空时，获取编码值
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
        if (StringUtil.isNotEmpty(projectFormId)) {
            // A blank project object is passed to the coding rule to get the next number; nothing
            // is saved here.
            DynamicObject project = BusinessDataServiceHelper.newDynamicObject(projectFormId);
            String number = CodeRuleServiceHelper.getNumber(projectFormId, project, null);
            getModel().setValue("projectnumber", number);
        }
        // 字段赋值
        String migrationModel = (String) getView().getFormShowParameter().getCustomParam("migrationmodel");
        // The migrationmodel show parameter is applied only on this first fill.
        if (StringUtil.isNotEmpty(migrationModel)) {
            getModel().setValue("migrationmodel", migrationModel);
        }
    }

    /**
     * 设置F7组件Scheme过滤
     *
     * @param beforeF7SelectEvent f7选择事件
     */
    private void migrateSchemeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a model the picker is cancelled. Otherwise schemes are filtered with a like on
        // the model. Example: model "A" becomes "%A%" and matches any scheme whose migrationmodel
        // text contains A.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String model = (String) getModel().getValue("migrationmodel");
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择迁移模式。",
                    "MigrateUserGuideFormPlugin_8",
                    "imsc-dmw-platform",
                    new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        model = "%" + model + "%";
        formShowParameter.getListFilterParameter().setFilter(new QFilter("migrationmodel", "like", model));
    }

    /**
     * 检查项目状态是否可以执行
     *
     * @param args 事件
     * @return 是否可执行
     */
    private boolean checkProjectStatus(BeforeDoOperationEventArgs args) {
        // A completed project (G) blocks the action, shows a tip and cancels args when given.
        // Callers outside an operation pass null and use the return value.
        String projectStatus = getProjectStatus();
        if ("G".equals(projectStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("该项目已迁移完成，不允许执行操作。",
                    "MigrateUserGuideFormPlugin_9",
                    "imsc-dmw-platform",
                    new Object[0]));
            if (args != null) {
                args.setCancel(true);
            }
            return false;
        }
        return true;
    }

    /**
     * 更新修复状态
     *
     * @param repairTaskId 修复任务ID
     */
    private void updateRepairStatus(String repairTaskId) {
        // Acts only once the task has ended; a running task leaves the row unchanged. The row is
        // read from the cache written by repairProgress.
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(repairTaskId);
        if (repairTask.isTaskEnd()) {
            Map<String, Object> repairCustomData = ScheduleHelper.getTaskCustomData(repairTask);
            int row = Integer.parseInt(this.getView().getPageCache().get("row"));
            getModel().setValue("repairstatus", repairCustomData.get("repairstatus"), row);

            // The view label set here is what openLogPage later needs in order to open the logs.
            getModel().setValue("repairlog_show", ResManager.loadKDString("查看",
                    "MigrateUserGuideFormPlugin_10",
                    "imsc-dmw-platform",
                    new Object[0]), row);
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            if (StringUtil.isNotEmpty(projectFormId)) {
                Long projectId = this.getProjectId();
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
                DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
                // The same status goes into the saved project row with the same index, and the
                // project is saved.
                checkItemEntry.get(row).set("repairstatus", repairCustomData.get("repairstatus"));
                // 更新迁移项目
                SaveServiceHelper.save(new DynamicObject[]{project});
            }

        }
    }

    /**
     * 迁移信息修改确认回调
     *
     * @param messageBoxClosedEvent 消息弹框回调函数
     */
    private void dataUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On OK the status is reset to A, start check is enabled, and all scope, check and
        // execution rows are deleted and rebuilt. On any other answer the field named in the cache
        // gets its old value back.
        String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), "A");
            this.getView().setEnable(Boolean.TRUE, "startcheck");
            this.migrateSchemeChanged();
        } else {
            Object value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            // beginInit and endInit wrap the restore so it does not fire propertyChanged and start
            // this confirm again. An empty cached value clears the field.
            if (StringUtils.isEmpty((String) value)) {
                this.getModel().beginInit();
                this.getModel().setValue(key, null);
                this.getModel().endInit();
                this.getView().updateView(key);
                return;
            } else {
                // Cached values are strings, so types are restored: begindate is parsed back to a
                // date, and the multi F7s turn the JSON id list into a new collection whose
                // reference data is then loaded. Example: "[11,12]" becomes two rows with
                // fbasedataid_id 11 and 12.
                switch (key) {
                    case "begindate":
                        value = DateUtils.parseDate((String) value);
                        break;
                    case "mulmigratescheme":
                    case "easorgrangef7":
                        List<Object> list = JSON.parseObject((String) value, List.class);
                        DynamicObjectCollection mulF7Coll = this.getModel()
                                .getDataEntity(true).getDynamicObjectCollection(key);
                        mulF7Coll.clear();
                        for (Object dataId : list) {
                            mulF7Coll.addNew().set("fbasedataid_id", dataId);
                        }
                        // 组装引用数据包
                        BusinessDataServiceHelper.loadRefence(mulF7Coll.toArray(), mulF7Coll.getDynamicObjectType());
                        value = mulF7Coll;
                        break;
                    default:
                        break;
                }
                this.getModel().beginInit();
                this.getModel().setValue(key, value);
                this.getModel().endInit();
                this.getView().updateView(key);
            }

        }
    }

    /**
     * 变更迁移模式事件
     *
     * @param messageBoxClosedEvent 消息弹框回调函数
     */
    private void modelUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On OK the status resets to A and scheme, org range and begin date are cleared; if a
        // changed mode is cached, it is set without events and the guide returns to the first tab.
        // Otherwise the cached old mode is restored without firing events.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), "A");
            this.getView().setEnable(Boolean.TRUE, "startcheck");
            this.getModel().setValue("mulmigratescheme", null);
            this.getModel().setValue("easorgrangef7", null);
            this.getModel().setValue("begindate", " ");
            String value = this.getView().getPageCache().get(MIGRATION_MODEL_CHANGE_KEY);
            // 修改后重置默认页签
            if (StringUtils.isNotEmpty(value)) {
                this.getModel().initValue("migrationmodel", value);
                this.getView().updateView("migrationmodel");
                Tab tab = (Tab) getView().getControl("guidecontent");
                tab.activeTab("tabpageap1");
            }
        } else {
            String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
            String value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue(key, value);
            this.getModel().endInit();
            this.getView().updateView(key);
        }
    }

    /**
     * 方案管理按钮点击事件
     */
    private void schemeManageClick() {
        // 参数化
        ListShowParameter param = new ListShowParameter();
        // 方案单据体标识
        param.setBillFormId(MigrateUserGuideProjectHelper.getSchemeFormIdByUserGuide(this.getView()));
        // 方案树列表
        param.setFormId("bos_templatetreelist");
        // Opens the scheme template tree list of this guide's scheme form in a new tab, under a
        // fixed permission item.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPermissionItemId("47150e89000000ac");
        this.getView().showForm(param);
    }

    /**
     * 期间年月改变赋值
     *
     * @param name     控件key
     * @param oldValue 旧值
     */
    private void dataChangeDeal(String name, Object oldValue) {
        // Runs only when the status allows the change. A year outside [2000, 2999] is reverted:
        // 1999 is rejected, 2000 and 2999 are kept. Month changes skip the range check.
        if (checkMigrateStatus(name, oldValue)) {
            Integer year = (Integer) getModel().getValue("beginperiodyear");
            boolean result = year != null && (year < 2000 ||
                    year > 2999) && "beginperiodyear".equals(name);
            if (result) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("数值范围不能超过[2000,2999]。",
                                "MigrateUserGuideFormPlugin_11",
                                "imsc-dmw-platform",
                                new Object[0]));
                this.getModel().initValue("beginperiodyear", oldValue);
                this.getView().updateView("beginperiodyear");
            }
        }
    }

    /**
     * 变更迁移方案事件
     *
     * @param name     控件key
     * @param oldValue 旧值
     */
    private void schemeChangeDeal(String name, Object oldValue) {
        // schemeIsChanged is set before the status check, so handleScopeTree rebuilds from schemes
        // even while a confirm is pending or after the change was reverted.
        this.getView().getPageCache().put("schemeIsChanged", "yes");
        if (checkMigrateStatus(name, oldValue)) {
            migrateSchemeChanged();
        }
    }

    /**
     * 迁移信息修改时判断项目状态
     * <p>已进行迁移时不能修改迁移方案、组织和期间、日期数据，恢复旧值</p>
     * <p>项目已存在且状态非未开始时，修改需确认并重置迁移检查状态</p>
     *
     * @param name     方案或者日期控件标识符
     * @param oldValue 控件旧值
     * @return 是否可直接继续处理
     */
    private boolean checkMigrateStatus(String name, Object oldValue) {
        // Returns true only when the change may go ahead at once. Statuses E, F and G revert the
        // field with a tip. A saved project in any other status but A caches the old value and
        // asks, and DATA_UPDATE_CALLBACK finishes the change.
        String status = getProjectStatus();
        // 已进行迁移的状态不能修改迁移信息
        boolean isMigrateStatus = "E".equals(status)
                || "F".equals(status)
                || "G".equals(status);
        if (isMigrateStatus) {
            getModel().initValue(name, oldValue);
            getView().updateView(name);
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移信息，请新增或复制项目进行处理。",
                    "MigrateUserGuideFormPlugin_12",
                    "imsc-dmw-platform",
                    new Object[0]);
            getView().showTipNotification(msg);
            return false;
        }
        // 项目已存在且状态非未开始时需确认是否重置检查状态
        else if (isExistProject() && !"A".equals(status)) {
            // 缓存旧值供弹框回调恢复
            setOldValue(name, oldValue);
            String msg = ResManager.loadKDString("修改迁移信息将重置迁移检查状态，请确认是否修改？",
                    "MigrateUserGuideFormPlugin_13",
                    "imsc-dmw-platform",
                    new Object[0]);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_UPDATE_CALLBACK));
            return false;
        }
        return true;
    }

    /**
     * 模式改变处理
     *
     * @param isUpdate     是否修改
     * @param beforeClick 打开弹框事件
     * @param isPopUp     是否弹框提示
     */
    private void modelIsUpdateDeal(boolean isUpdate, BeforeClickEvent beforeClick, boolean isPopUp) {
        // Statuses E, F and G stop the change and cancel the click if one was passed. Otherwise a
        // real change with a previous value asks for confirmation; with isPopUp false nothing is
        // shown.
        String status = getProjectStatus();
        // 已进行迁移的状态不能修改迁移模式
        boolean isMigrateStatus = "E".equals(status)
                || "F".equals(status)
                || "G".equals(status);
        if (isMigrateStatus) {
            // The mode may not change here, so the cached old mode is put back.
            getModel().initValue("migrationmodel", getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE));
            getView().updateView("migrationmodel");
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。",
                    "MigrateUserGuideFormPlugin_14",
                    "imsc-dmw-platform",
                    new Object[0]);
            getView().showTipNotification(msg);
            if (beforeClick != null) {
                beforeClick.setCancel(true);
            }
        }
        else if (isUpdate && isPopUp) {
            String msg = ResManager.loadKDString("修改迁移模式将重置迁移方案及迁移检查状态，请确认是否修改。",
                    "MigrateUserGuideFormPlugin_15",
                    "imsc-dmw-platform",
                    new Object[0]);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MODEL_UPDATE_CALLBACK));
            if (beforeClick != null) {
                beforeClick.setCancel(true);
            }
        }
    }

    /**
     * 下一步按钮填写以及选择校验
     *
     * @param evt 事件对象
     */
    private void btnNextBeforeClick(BeforeClickEvent evt) {

        // Checks for the next step by outer tab. On the first tab the range checks run only after
        // the base checks pass; other tabs need no checks.
        Tab tab = (Tab) getView().getControl("guidecontent");
        switch (tab.getCurrentTab()) {
            case "tabpageap1":
                if (!migrateBaseMsgNextCheck(evt)) {
                    return;
                }
                // 迁移范围校验
                migrateRangeNextCheck(evt);
                break;
            case "tabpageap2":
                // 迁移检查下一步校验
                migrateCheckNextCheck(evt);
                break;
            case "tabpageap3":
                migrateExecNextCheck(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 上一步按钮校验
     *
     * @param evt 事件对象
     */
    private void btnPreBeforeClick(BeforeClickEvent evt) {
        // Leaving the check tab resets the changed flag so no generic unsaved-data prompt appears.
        // Unsaved variable edits on the parameter sub-tab get a save confirm, and the click is
        // cancelled.
        Tab tab = (Tab) getView().getControl("guidecontent");
        if ("tabpageap2".equals(tab.getCurrentTab())) {
            getModel().setDataChanged(false);
            Tab tabar = (Tab) getView().getControl("tabap");
            if ("tabpageap".equals(tabar.getCurrentTab())) {
                String value = getView().getPageCache().get("isupdatedata");
                if ("1".equals(value)) {
                    String msg = ResManager.loadKDString("该页签数据已被修改，是否确认保存修改数据？",
                            "MigrateUserGuideFormPlugin_38",
                            "imsc-dmw-platform", new Object[0]);
                    getView().showConfirm(msg, "", MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("callback_isupdatedata"), null, "btnprev");
                    evt.setCancel(true);
                }
            }

        }
    }

    /**
     * 迁移检查下一步校验
     * 迁移检查页面下一步校验是否检查完成
     *
     * @param evt 事件
     */
    private void migrateCheckNextCheck(BeforeClickEvent evt) {
        // 项目状态未通过检查且存在检查项时，提示不能进入下一步
        String status = getProjectStatus();
        // Statuses D to H count as passed. A check tab with rows and any other status blocks the
        // next step.
        boolean isPass = "D".equals(status) || "E".equals(status) || "F".equals(status)
                || "G".equals(status) || "H".equals(status);
        DynamicObjectCollection checkEntryEntity = this.getModel().getEntryEntity("checktreeentryentity");
        if (!isPass && !checkEntryEntity.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("存在检查不通过或未标记忽略的检查项，请确认再进行迁移。",
                    "MigrateUserGuideFormPlugin_16",
                    "imsc-dmw-platform",
                    new Object[0]));
            evt.setCancel(true);
        }
        long pkId = this.getProjectId();
        // With no check rows and a saved project still in A, the project is moved to D and saved,
        // so the guide can go on to execution. This block and the one above never both act, since
        // one needs rows and the other none.
        if (checkEntryEntity.isEmpty() && pkId > 0) {
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, projectFormId);
            if ("A".equals(project.getString("projectstatus"))) {
                project.set("projectstatus", "D");
                SaveServiceHelper.save(new DynamicObject[]{project});
                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), "D");
            }
        }
    }

    /**
     * 迁移执行下一步校验
     * 判断迁移状态是否为迁移完成，只有迁移完成时，才能下一步
     *
     * @param evt 事件
     */
    private void migrateExecNextCheck(BeforeClickEvent evt) {
        String status = getProjectStatus();
        // Only a completed project (G) may leave the execution tab.
        if (!"G".equals(status)) {
            getView().showTipNotification(ResManager.loadKDString("项目状态为“迁移完成”才可以跳转。",
                    "MigrateUserGuideFormPlugin_50",
                    "imsc-dmw-platform",
                    new Object[0]));
            evt.setCancel(true);
        }

    }

    /**
     * 迁移范围下一步校验
     *
     * @param evt 事件
     */
    private void migrateRangeNextCheck(BeforeClickEvent evt) {
        // Field checks, then source checks, then the save confirm; each stops the chain by
        // cancelling.
        if (!dataNextCheck(evt)) return;
        if (!sourceNextCheck(evt)) return;
        saveProjectNextCheck(evt);
    }

    /**
     * 数据校验
     * 对时间日期类型进行校验
     *
     * @param evt 事件
     * @return 校验是否通过
     */
    private boolean dataNextCheck(BeforeClickEvent evt) {
        // The prefix is followed by the names of empty fields through fieldIsEmpty.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("请选择 ", "MigrateUserGuideFormPlugin_17",
                "imsc-dmw-platform", new Object[]{}));
        // Migration model and at least one scheme are required before entry errors and the period
        // format are checked.
        boolean hasEmpty = fieldIsEmpty(stringBuilder, "migrationmodel", "mulmigratescheme");
        if (hasEmpty) {
            getView().showTipNotification(stringBuilder.toString());
            evt.setCancel(true);
            return false;
        }
        // 对迁移范围与引导项参数选择进行校验
        boolean hasError = MigrateUserGuideSourceVerifyHelper.verifyErrorEntries(this.getView());
        if (hasError) {
            evt.setCancel(true);
            return false;
        }
        // 对期间格式进行校验
        boolean isCompliant = verifyDateFormat();
        if (!isCompliant) {
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 迁移范围选择的迁移方案源单据校验
     * 判断选择的迁移方案是否有源单据，是否完善
     * 如果存在没有源单据的迁移方案或者源单据未启用的方案，使用弹框提示用户完善迁移方案和源单据
     *
     * @param evt 事件
     * @return 校验是否正确
     */
    private boolean sourceNextCheck(BeforeClickEvent evt) {
        // Verifies that each chosen scheme has its source documents and resources. Every check
        // adds problems to one map keyed by entry; the fixed-source check runs only for the EAS
        // project form.
        Object[] schemeIds = MigrateUserGuideProjectHelper.getMulMigSchemeIds(this.getView());
        String schemeFormId = MigrateUserGuideProjectHelper.getSchemeFormIdByUserGuide(this.getView());
        // 方案与源单据、迁移对象的映射
        Map<String, Set<Long>> schemeMap = MigrateUserGuideSourceVerifyHelper.getSchemeIdMap(schemeFormId, schemeIds, "both");
        Map<Long, Map<String, Object>> migObjSchemeMap = MigrateUserGuideSourceVerifyHelper.getMigObjSchemeIdMap(schemeFormId, schemeIds, "both");
        String billFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        String migObjType = MigrateUserGuideProjectHelper.getObjectFormIdByUserGuide(this.getView());
        Map<Object, Map<String, Object>> entryEntityMap = new LinkedHashMap<>(16);
        //对基础数据校验
        if ("dmw_migrateproject_eas".equals(billFormId)) {
            // 校验固定源单据类型分录
            MigrateUserGuideSourceVerifyHelper.verifyFixedSource(migObjType, schemeMap, entryEntityMap);
        }
        // 校验源单据分录
        MigrateUserGuideSourceVerifyHelper.verifyScheme(migObjType, schemeMap, migObjSchemeMap, entryEntityMap);
        // 校验源单据分录之外的依赖基础资料
        MigrateUserGuideSourceVerifyHelper.verifyRelyResources(this.getView(), entryEntityMap);
        // 校验检查项的服务流程资源
        MigrateUserGuideSourceVerifyHelper.verifyCheckItemServiceFlowResource(this.getView(), entryEntityMap);
        // 校验检查资料的服务流程资源
        MigrateUserGuideSourceVerifyHelper.verifyCheckDataServiceFlowResource(this.getView(), entryEntityMap);
        // Any problem opens the resource import dialog, told whether the site can be reached, and
        // cancels the step. Its close callbacks refresh the scheme rows through updateEntry.
        if (!entryEntityMap.isEmpty()) {
            // 检测网站是否可连接
            boolean isConnected = MigrateUserGuideSourceVerifyHelper.verifyWebsite();
            // 打开资源导入页面
            MigrateUserGuideSourceVerifyHelper.openImportInterface(this, this.getView(), isConnected, entryEntityMap);
            evt.setCancel(true);
            return false;
        }
        // 当没有不完善的源单据时，将对应迁移方案设置为启用
        MigrateUserGuideSourceVerifyHelper.enableScheme(this.getView());
        // Schemes are enabled only when nothing was missing.
        return true;
    }

    /**
     * 保存项目校验
     *
     * @param evt 事件
     */
    private void saveProjectNextCheck(BeforeClickEvent evt) {
        // 不存在迁移项目或需保存时提示保存
        String showStr = this.getView().getPageCache().get("isNeedSave");
        // New projects, or projects with isNeedSave=yes, need a confirmed save first; the click is
        // always cancelled and PROJECT_SAVE_CALLBACK saves and moves to the check tab.
        if (!isExistProject() || "yes".equals(showStr)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("treeentryentity");
            Map<String, List<String>> errorSequenceMap = MigrateSortNumExecHelper.getErrorSequenceMap(entryEntity, "dmw_migrateproject");
            String title = "";
            StringBuilder detail = new StringBuilder();
            // The title warning is shown only when some object runs before an object it depends
            // on; each such pair adds one detail line ahead of the closing question.
            if (!errorSequenceMap.isEmpty()) {
                title = ResManager.loadKDString("请注意，依赖迁移对象执行顺序在后，可能导致迁移失败。",
                        "MigrateUserGuideFormPlugin_18",
                        "imsc-dmw-platform",
                        new Object[]{});
                for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                    String migObjName = entry.getKey();
                    List<String> relyObjNameList = entry.getValue();
                    for (String relyObjName : relyObjNameList) {
                        String tempMsg = String.format(ResManager.loadKDString(
                                "迁移对象%1$s的依赖迁移对象%2$s执行迁移排序在后。",
                                "MigrateUserGuideFormPlugin_19",
                                "imsc-dmw-platform", new Object[]{}), migObjName, relyObjName);
                        detail.append(tempMsg).append('\n');
                    }
                }
            }
            String msg = ResManager.loadKDString("即将为您自动“保存”并进入到下一步骤，请确认是否继续操作？",
                    "MigrateUserGuideFormPlugin_20",
                    "imsc-dmw-platform",
                    new Object[0]);
            detail.append(msg);
            getView().showConfirm(title, detail.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default
                    , new ConfirmCallBackListener(PROJECT_SAVE_CALLBACK));
            evt.setCancel(true);
        }

    }

    /**
     * 迁移基础信息校验
     *
     * @param evt 事件
     * @return 校验结果
     */
    private boolean migrateBaseMsgNextCheck(BeforeClickEvent evt) {
        // Requires project number, name, a link and the confirm checkboxes. Then, for statuses A
        // to D, it requires saved link settings (no modifylink mark) and a live connection test.
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("请填写 ", "MigrateUserGuideFormPlugin_21",
                "imsc-dmw-platform", new Object[0]));
        boolean hasEmpty = fieldIsEmpty(msg, "projectnumber", "projectname");
        if (hasEmpty) {
            this.getView().showTipNotification(msg.toString());
            evt.setCancel(true);
            return false;
        }
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        // 判断字段是否为空
        if (dbLink == null) {
            getView().showTipNotification(ResManager.loadKDString("请先配置连接信息。",
                    "MigrateUserGuideFormPlugin_22",
                    "imsc-dmw-platform", new Object[0]));
            evt.setCancel(true);
            return false;
        }
        if (!verifyIsChecked(evt))
            return false;

        String status = getProjectStatus();
        boolean isConnect = "A".equals(status) ||
                "B".equals(status) ||
                "C".equals(status) ||
                "D".equals(status);
        if (isConnect) {
            String str = this.getPageCache().get("modifylink");
            if ("modifylink".equals(str)) {
                getView().showTipNotification(ResManager.loadKDString("请先保存连接配置后，再进行“下一步”。",
                        "MigrateUserGuideFormPlugin_31",
                        "imsc-dmw-platform", new Object[0]));
                evt.setCancel(true);
                return false;
            }
            // The connection test runs on every next click in these statuses; only an explicit
            // false success value blocks.
            IscServiceImpl iscService = new IscServiceImpl(dbLink.getLong("id"));
            Map<String, Object> result = iscService.testConnect();
            if (Boolean.FALSE.equals(result.get("success"))) {
                getView().showTipNotification(ResManager.loadKDString("连接失败，请检查并修改正确连接配置后，再进行“下一步”。",
                        "MigrateUserGuideFormPlugin_30",
                        "imsc-dmw-platform", new Object[0]));
                evt.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 项目确认项校验-验证字段为空
     *
     * @param evt 事件
     * @return 结果
     */
    public boolean verifyIsChecked(BeforeClickEvent evt) {
        // confirmxhbackup and migrateillustrate are always required; confirmaccount only while the
        // project is not migrated. Both tips can be shown for one click.
        boolean isEmpty1 = false;
        StringBuilder confirmMsg = new StringBuilder();
        StringBuilder confirmMsg2 = new StringBuilder();
        confirmMsg.append(ResManager.loadKDString("迁移请确认", "MigrateUserGuideFormPlugin_23",
                "imsc-dmw-platform", new Object[0]));
        boolean isEmpty = fieldIsEmpty(confirmMsg, "confirmxhbackup", "migrateillustrate");
        if (!MigrateUserGuideProjectHelper.isStatusMigrated(getView())) {
            confirmMsg2.append(ResManager.loadKDString("迁移请确认", "MigrateUserGuideFormPlugin_23",
                    "imsc-dmw-platform", new Object[0]));
            isEmpty1 = fieldIsEmpty(confirmMsg2, "confirmaccount");
        }
        if (isEmpty || isEmpty1) {
            if (isEmpty) {
                getView().showTipNotification(confirmMsg.toString());
            }
            if (isEmpty1) {
                getView().showTipNotification(confirmMsg2.toString());
            }
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 判断字段是否为空
     * @param msg 消息提示
     * @param fields  字段
     * @return 结果
     */
    public boolean fieldIsEmpty(StringBuilder msg, String... fields) {
        // Appends the display name of each empty field in quotes and returns whether any was
        // empty. Empty means null, blank text, false, or an empty multi-basedata set. The closing
        // mark is appended even when none are empty, so callers show the message only on true.
        MainEntityType dataEntityType = getModel().getDataEntityType();
        boolean hasEmpty = false;
        for (String field : fields) {
            Object value = getModel().getValue(field);
            boolean result = value == null
                    || value instanceof String && StringUtils.isBlank((String) value)
                    || value instanceof Boolean && !(Boolean) value;
            if (value instanceof MulBasedataDynamicObjectCollection) {
                result = CommonUtils.isNull((MulBasedataDynamicObjectCollection) value);
            }
            if (result) {
                IDataEntityProperty property = dataEntityType.findProperty(field);
                String name = property.getDisplayName().getLocaleValue();
                msg.append('“').append(name);
                msg.append("” ");
                hasEmpty = true;
            }
        }
        msg.append('。');
        return hasEmpty;
    }

    /**
     * 迁移模式变化
     *
     * @param name     控件key
     * @param oldValue 旧值
     */
    private void migrateModelChanged(String name, Object oldValue) {
        // String.valueOf stores a null old model as the text "null". Only a non-null old value
        // leads to a confirm in modelIsUpdateDeal, so the first choice of a model is not
        // questioned.
        setOldValue(name, String.valueOf(oldValue));
        this.modelIsUpdateDeal(true, null, oldValue != null);
    }

    /**
     * 缓存改变前的值
     *
     * @param key   控件key
     * @param value 控件值
     */
    private void setOldValue(String key, Object value) {
        // Turns the value into cacheable text: dates use DateUtils, a single base-data object its
        // pk, a multi collection a JSON list of fbasedataid_id values. Example: orgs 11 and 12
        // give "[11,12]", which dataUpdateCallBack parses back.
        if (value instanceof Date) {
            value = DateUtils.getDateString((Date) value);
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> mulBasedatas = ((MulBasedataDynamicObjectCollection) value).stream()
                    .map(n -> n.get("fbasedataid_id"))
                    .collect(Collectors.toList());
            value = JSON.toJSONString(mulBasedatas);
        }
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_KEY, key);
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_VALUE, String.valueOf(value));
    }

    /**
     * 加载树控件
     */
    private void setLTreeStyleAndData() {
        // Fills the scope tree, collapses the split panel and expands node "0".
        MigrateUserGuideProjectHelper.initTree(this.getView(), TREE_VIEWAP);
        Container splitPanel = (Container) this.getView().getControl("splitpanel_mscope");
        splitPanel.setCollapse(true);
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEWAP);
        treeView.expand("0");
    }

    /**
     * 删除迁移范围
     */
    private void migrateSchemeChanged() {
        //删除迁移范围数据
        getModel().deleteEntryData("treeentryentity");
        //删除检查项数据
        getModel().deleteEntryData("checktreeentryentity");
        //删除迁移对象数据
        getModel().deleteEntryData("migtreeentryentity");
        // Clears the repair job and change marks along with the three deleted entries, so stale
        // rows and jobs from the old scheme are not reused.
        getView().getPageCache().put("repair_jobid_cache", null);
        this.getView().getPageCache().put("changeDataMark", "");
        //重新初始化迁移范围
        setLTreeStyleAndData();
        MigrateUserGuideProjectHelper.handleEntries(this.getView());
        //迁移范围赋值
        MigrateUserGuideProjectHelper.setMigrationScopeControls(this.getView());
    }

    /**
     * 处理迁移顺序
     * @param handleModel , sortbydefault|sortbysequence|updatesequence
     */
    private void handleSequence(String handleModel) {
        // Sequence buttons: default numbering may ask first; sort by number and move row change
        // the rows at once and mark the project for saving.
        MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(getView());
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("treeentryentity");
        switch (handleModel) {
            case "sortbydefault":
                // 默认生成执行顺序
                verifyHaveExecNum(entryEntity);
                break;
            case "sortbysequence":
                // 按迁移顺序重新排序
                lTreeHelper.sortByExecNum(entryEntity, "dmw_migrateproject");
                this.getView().getPageCache().put("isNeedSave", "yes");
                break;
            case "updatesequence": {
                // 选中行上下移动
                EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择行。",
                            "MigrateUserGuideFormPlugin_25",
                            "imsc-dmw-platform",
                            new Object[0]));
                    return;
                }
                // Only the first selected row moves, from its current execution number.
                int selectRow = selectRows[0];
                int sortNumExec = entryEntity.get(selectRow).getInt("sortnumexec");
                lTreeHelper.updateSequence(entryEntity, selectRow, sortNumExec, "dmw_migrateproject");
                this.getView().getPageCache().put("isNeedSave", "yes");
                break;
            }
            default:
                break;
        }

    }

    /**
     * The saved project id comes from the existProject cache; an absent value gives 0, which
     * isExistProject treats as no project.
     */
    private Long getProjectId() {
        String project = this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }
        return Long.parseLong(project);
    }

    /**
     * The status letter is read from the page cache on every call, so callers see whatever was
     * last stored there.
     */
    public String getProjectStatus() {
        return this.getPageCache().get("projectstatus");
    }

    /**
     * 判断是否存在项目
     *
     * @return 结果
     */
    public boolean isExistProject() {
        return getProjectId() != 0L;
    }

    private MigrateUserGuideCheckHelper getMigrateUserGuideCheckHelper() {
        if (userguideCheckHelper == null) {
            userguideCheckHelper = MigrateUserGuideCheckHelper.build(this.getView());
        }
        return userguideCheckHelper;
    }

    private MigrateUserGuideExcuteHelper getMigrateUserGuideExcuteHelper() {
        if (userguideExcuteHelper == null) {
            userguideExcuteHelper = MigrateUserGuideExcuteHelper.build(this.getView());
        }
        return userguideExcuteHelper;
    }

    /**
     * 判断分录中有没有设置执行序号
     *
     * @param entryEntity 分录
     */
    private void verifyHaveExecNum(DynamicObjectCollection entryEntity) {
        // Any row with a non-zero number leads to a confirm (callback_execnum) before renumbering;
        // if all rows are 0 the default numbers are written straight away.
        boolean haveNum = false;
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec != 0) {
                haveNum = true;
                String msg = ResManager.loadKDString("已有执行顺序号将被刷新，是否继续执行？",
                        "MigrateUserGuideFormPlugin_26",
                        "imsc-dmw-platform",
                        new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("callback_execnum"));
                break;
            }
        }
        if (!haveNum) {
            new MigrateSortNumExecHelper(getView()).sortByDefault(entryEntity, "dmw_migrateproject");
            this.getView().getPageCache().put("isNeedSave", "yes");
        }
    }

    /**
     * 根据迁移模式及迁移对象设置迁移范围分录字段可编辑性
     */
    private void controlLock() {
        // Sets per-row editability of the scope checkboxes from the migration object's support
        // flags. Model B uses the *all flags and any other model the *ini flags. Both invalid-data
        // boxes follow the same enableinvaliddata flag. Rows without an object are left as they
        // are.
        String initialize = getView().getPageCache().get(INITIALIZE);
        if (StringUtil.isEmpty(initialize) || !"yes".equals(initialize)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        String migBotp = "migbotpini";
        String migDap = "migdapini";
        String migRecord = "migrecordini";
        String migrateModel = (String) this.getView().getModel().getValue("migrationmodel");
        if ("B".equals(migrateModel)) {
            migBotp = "migbotpall";
            migDap = "migdapall";
            migRecord = "migrecordall";
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                boolean supportBotp = migObj.getBoolean(migBotp);
                boolean supportDap = migObj.getBoolean(migDap);
                boolean supportRecord = migObj.getBoolean(migRecord);
                boolean supportEnable = migObj.getBoolean("enableinvaliddata");
                this.getView().setEnable(supportBotp, i, "migbotp");
                this.getView().setEnable(supportDap, i, "migdap");
                this.getView().setEnable(supportRecord, i, "migrecord");
                this.getView().setEnable(supportEnable, i, "enableinvaliddata");
                this.getView().setEnable(supportEnable, i, "disableinvaliddata");
            }
        }
    }

    /**
     * Prompts at most once per page about the first execution row of type "2" with status B; its
     * seq goes along as custom value for the manualpage callback. Nothing is shown when already
     * prompted or when verifyManualEntryMigrateStatus is false.
     */
    private void showManualPageProcess() {
        String showManualStr = this.getView().getPageCache().get("param_showmanual");
        if ("1".equals(showManualStr)
                || !MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(getView())) {
            return;
        }
        DynamicObjectCollection entryEntityColl = this.getModel().getEntryEntity("migtreeentryentity");
        // 人工迁移中的迁移对象
        List<DynamicObject> migrateInEntryList = entryEntityColl.stream()
                .filter(o -> "2".equals(o.getString("migrateexecutetype")) && "B".equals(o.getString("migratestatus")))
                .collect(Collectors.toList());
        // 存在人工迁移中的迁移对象，弹框显示人工处理页面进度
        if (!CommonUtils.isNull(migrateInEntryList)) {
            DynamicObject migrateItemEntry = migrateInEntryList.get(0);
            String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。",
                    "MigrateUserGuideFormPlugin_27",
                    "imsc-dmw-platform", new Object[0]), migrateItemEntry.getString("migrateobjname"));
            getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("manualpage", this),
                    null, migrateItemEntry.getString("seq"));
            this.getView().getPageCache().put("param_showmanual", "1");
        }

    }

    /**
     * Tests the link and stores the outcome on the link record: F on a failed result or any
     * exception, S on success. The record is updated each time and set back on the field, so the
     * form shows the new state.
     */
    private void dbLinkTestClick() {
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        if (dbLink == null) {
            getView().showTipNotification(ResManager.loadKDString("请先配置连接信息。",
                    "MigrateUserGuideFormPlugin_22",
                    "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject dataBaseLinkDynObj = BusinessDataServiceHelper.loadSingle(dbLink.getPkValue(), "isc_database_link");
        try {
            IscServiceImpl iscService = new IscServiceImpl(dbLink.getLong("id"));
            Map<String, Object> result = iscService.testConnect();
            if (Boolean.FALSE.equals(result.get("success"))) {
                String msgTpl = ResManager.loadKDString("连接失败，原因为:%s",
                        "MigrateUserGuideFormPlugin_28",
                        "imsc-dmw-platform",
                        new Object[0]);
                // The failure message from the service is put into the template, and a period is
                // added when it has none.
                String msg = StringUtil.addPeriodIfMissing(String.format(msgTpl, result.get("message")));
                dataBaseLinkDynObj.set("state", "F");
                getView().showErrorNotification(msg);
            } else {
                dataBaseLinkDynObj.set("state", "S");
                getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。",
                        "MigrateUserGuideFormPlugin_29",
                        "imsc-dmw-platform", new Object[0]));
            }
        } catch (Exception ex) {
            dataBaseLinkDynObj.set("state", "F");
            getView().showErrorNotification(ex.getMessage());
        }
        // 更新连接状态
        SaveServiceHelper.update(dataBaseLinkDynObj);
        this.getModel().setValue("dblink", dataBaseLinkDynObj.getPkValue());

    }

    /**
     * 对期间格式进行校验
     *
     * @return 校验是否通过
     */
    public boolean verifyDateFormat() {
        // With datetype "no" there is nothing to check. A begin date without a matching period
        // fails. All matched periods must share one period number.
        String isPeriod = getView().getPageCache().get("datetype");
        if ("no".equals(isPeriod)) {
            return true;
        }
        List<Map<String, Object>> resultList = MigrateUserGuideProjectHelper.getAllPeriodResult(getView());
        Date date = (Date) this.getView().getModel().getValue("begindate");
        // 开始日期不为空但找不到对应期间时提示
        if (CommonUtils.isNull(resultList) && !CommonUtils.isNull(date)) {
            String msg = ResManager.loadKDString("找不到对应期间，请确认开始日期",
                    "MigrateUserGuideFormPlugin_47",
                    "imsc-dmw-platform", new Object[0]);
            this.getView().showErrorNotification(msg);
            return false;
        }
        DynamicObjectCollection easOrgMul = (DynamicObjectCollection) this.getView().getModel().getValue("easorgrangef7");
        Set<String> periodSet = new HashSet<>(8);
        for (Map<String, Object> result : resultList) {
            String period = result.get("periodnumber").toString();
            // The first period is kept, and any later different number fails. Example: [P1, P1]
            // passes, [P1, P2] fails. The message blames several orgs when the org set is present
            // with a size other than 1, and duplicate periods otherwise.
            if (!periodSet.isEmpty() && !periodSet.contains(period)) {
                String msg;
                if (easOrgMul != null && easOrgMul.size() != 1) {
                    // 多个组织找到多个期间类型，请新增数据迁移分开执行。
                    msg = ResManager.loadKDString("多个组织找到多个期间类型，请新增数据迁移分开执行。",
                            "MigrateUserGuideFormPlugin_46",
                            "imsc-dmw-platform", new Object[0]);
                } else {
                    // 根据组织、时间找到多个会计期间，请在EAS检查会计期间数据再执行迁移
                    msg = ResManager.loadKDString("根据组织、时间找到多个会计期间，请在EAS检查会计期间数据再执行迁移。",
                            "MigrateUserGuideFormPlugin_48",
                            "imsc-dmw-platform", new Object[0]);
                }
                this.getView().showErrorNotification(msg);
                return false;
            }
            periodSet.add(period);
        }
        return true;
    }

    /**
     * 迁移范围-组织赋值
     */
    private void migScopeAssign() {
        // Joins org names with ';' and drops the last separator. Example: orgs A and B give "A;B".
        // No orgs clears orgscope.
        DynamicObjectCollection easOrges = (DynamicObjectCollection) this.getModel().getValue("easorgrangef7");
        if (!CommonUtils.isNull(easOrges)) {
            StringBuilder orgNameBuilder = new StringBuilder();
            for (DynamicObject mulOrg : easOrges) {
                DynamicObject scheme = mulOrg.getDynamicObject("fbasedataid");
                orgNameBuilder.append(scheme.getString("name")).append(';');
            }
            orgNameBuilder.deleteCharAt(orgNameBuilder.length() - 1);
            this.getModel().setValue("orgscope", orgNameBuilder.toString());
        } else {
            this.getModel().setValue("orgscope", "");
        }
        // datetype "yes" shows the start period, anything else the start date; "*" or empty clears
        // periodscope.
        String isPeriod = getView().getPageCache().get("datetype");
        String periodDate = "";
        if ("yes".equals(isPeriod)) {
            periodDate = MigrateUserGuideProjectHelper.getStartPeriod(this.getView());
        } else {
            periodDate = MigrateUserGuideProjectHelper.getStartDate(this.getView());
        }
        if ("*".equals(periodDate) || StringUtil.isEmpty(periodDate)) {
            this.getModel().setValue("periodscope", "");
        } else {
            this.getModel().setValue("periodscope", periodDate);
        }

    }

    /**
     * 根据是否高级设置显示参数
     */
    private void setAdvancedVisibility() {
        // Shows or hides the advanced columns by advancedset. The scope grid can be edited only
        // with advanced settings on and status not E, G, F or H.
        Boolean advancedSet = (Boolean) this.getModel().getValue("advancedset");
        getView().setVisible(advancedSet, "migsequenceflex", "sortnumdefault", "migbotp", "migdap",
                "migrecord", "enableinvaliddata", "disableinvaliddata", "supportperiodmig", "supportorgmig");
        // 禁止编辑
        String status = getProjectStatus();
        if ("E".equals(status) || "G".equals(status) || "F".equals(status) || "H".equals(status)) {
            advancedSet = false;
        }
        getView().setEnable(advancedSet, "treeentryentity");
    }


    /**
     * 修改后需要保存的字段标识
     */
    private static Set<String> createMarkNeedSaveSet() {
        // Wrapped as unmodifiable, so the shared static set cannot change at runtime.
        Set<String> set = new HashSet<>(16);
        set.add("name");
        set.add("number");
        set.add("migrationmodel");
        set.add("begindate");
        set.add("beginperiodmonth");
        set.add("beginperiodyear");
        set.add("mulmigratescheme");
        set.add("easorgrangef7");
        set.add("checkrepairtype");
        set.add("migbotp");
        set.add("migdap");
        set.add("migrecord");
        set.add("enableinvaliddata");
        set.add("sortnumexec");
        set.add("disableinvaliddata");
        set.add("advancedset");
        set.add("confirmaccount");
        return Collections.unmodifiableSet(set);
    }

    /**
     * 设置修复类型的显示类型
     * @param row 行标识
     */
    private void setRepairTypeVisible(int row) {
        // Rebuilds the combo items from the property definition with every item visible, undoing
        // any earlier per-row hiding of repair types.
        List<ComboItem> data = new ArrayList<>(2);
        ComboProp comboProp = (ComboProp) this.getModel().getProperty("checkrepairtype");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            ComboItem item = new ComboItem();
            item.setCaption(comboItem.getName());
            item.setValue(comboItem.getValue());
            item.setItemVisible(true);
            data.add(item);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("checkrepairtype");
        comboEdit.setComboItems(data);
    }


    /**
     * 手工执行前行为
     * @param args 事件
     */
    private void beforeManualExec(BeforeDoOperationEventArgs args) {

        // A config difference cancels the operation. Without one, a finished row (G or C) asks to
        // migrate again and cancels. In every other case, including the config difference case,
        // the row status is cached for the manualexec callback.
        int executeSelectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        boolean isDiff = MigrateUserGuideProjectHelper.verifyConnectConfigIsDiff(getView(), "manualexec");
        args.setCancel(isDiff);
        String migrateStatus = (String) this.getModel().getValue("migratestatus", executeSelectRow);
        if (!isDiff && ("G".equals(migrateStatus) || "C".equals(migrateStatus))) {
            String msg = ResManager.loadKDString("该对象已完成迁移，请确认是否再次迁移？",
                    "MigrateUserGuideFormPlugin_2",
                    "imsc-dmw-platform", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(EXECUTE_AGAIN_CALLBACK));
            args.setCancel(true);
        } else {
            this.getView().getPageCache().put("execRowStatus", migrateStatus);
        }
    }

    /**
     * Opens the link setup dialog as a modal; closing it reloads the link status through
     * setLinkStatus.
     */
    private void openIscLinkPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_easdblink");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_easdblink"));
        this.getView().showForm(parameter);
    }


    /**
     * Saves one adjustment checkbox. The overall complete flag is recomputed, shown, and written
     * with the row's checkbox into the saved project. Parsing existProject needs a saved project,
     * because an empty cache value throws.
     */
    private void setAdjustBox(int row) {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection cardEntries = model.getEntryEntity("cardentryentity");
        boolean boxValue = cardEntries.get(row).getBoolean("adjustcheckbox");
        String billFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        if (StringUtil.isEmpty(billFormId)) {
            return;

        }
        boolean allComplete = judgeIsAllComplete();
        model.setValue("completecheckbox", allComplete);
        MigrateUserGuideInterfaceHelper.setAdjustVisibleValid(getView());
        Long pk = Long.valueOf(this.getView().getPageCache().get("existProject"));
        DynamicObject project = BusinessDataServiceHelperUtils.loadSingle(pk, billFormId);
        project.set("completecheckbox", allComplete);
        DynamicObjectCollection cardEntriesProject = project.getDynamicObjectCollection("cardentryentity");
        cardEntriesProject.get(row).set("adjustcheckbox", boxValue);
        MigrateUserGuideProjectHelper.execSaveProjectOp(project, this.getView(), this.getView().getModel(), billFormId, false);

    }

    /**
     * True only when every card row is ticked; an empty card entry counts as complete.
     */
    private boolean judgeIsAllComplete() {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection cardEntries = model.getEntryEntity("cardentryentity");
        boolean allComplete = true;
        for (DynamicObject entry : cardEntries) {
            boolean adjustBox = entry.getBoolean("adjustcheckbox");
            if (!adjustBox) {
                allComplete = false;
                break;
            }

        }
        return allComplete;

    }

    /**
     * EAS guide only: finds the link with number IMSC_EAS_MIGRATE and shows its state as unknown,
     * abnormal (F) or active (S).
     */
    public void setLinkStatus() {
        String guideFormId = this.getModel().getDataEntityType().getName();
        if ("dmw_migrateuserguide_eas".equals(guideFormId)) {
            // 加载迁移数据源
            QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
            // 查询迁移数据源
            DynamicObject iscLink = QueryServiceHelperUtils.queryOne("isc_database_link", "id,number,state", qFilter.toArray());
            String status = ResManager.loadKDString("未知",
                    "DmwDoCheckPlugin_2",
                    "imsc-dmw-platform", new Object[0]);
            if (iscLink != null) {
                String statusNum = iscLink.getString("state");
                if ("F".equals(statusNum)) {
                    status = ResManager.loadKDString("异常",
                            "DmwDoCheckPlugin_0",
                            "imsc-dmw-platform", new Object[0]);
                } else if ("S".equals(statusNum)) {
                    status = ResManager.loadKDString("活跃",
                            "DmwDoCheckPlugin_1",
                            "imsc-dmw-platform", new Object[0]);
                }
                // When the link exists it is also put into the dblink field; otherwise the field
                // keeps its value and the status reads unknown.
                this.getModel().setValue("dblink", iscLink.getLong("id"));
            }
            this.getModel().setValue("migconnectstatus", status);
        }


    }
}
