/*
 * Edit-form plugin for a migration scheme bill that keeps a tree of migration objects in step with
 * the "treeentryentity" entry rows, rebuilding those rows through MigrateSchemeHelper whenever
 * tree checks change. On data bind and after successful operations it redraws the tree, checks or
 * locks nodes according to status, flags objects that no longer support the chosen migration
 * model, and offers to refresh stale default sort numbers. Checking or unchecking a node on the
 * eas, nc or ecc forms first walks object dependencies and may open a three-button confirm. The
 * answer returns through confirmCallBack, routed by callback id. Each prompt and its callback
 * share state through page-cache keys, so a callback reads exactly what its prompt stored.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.tpl.MigrateSchemeHelper;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * @description: 迁移方案编辑表单插件
 */
public class MigrateSchemeEditPlugin extends AbstractImbdBillPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
    /**
     * 树-页面标识
     */
    private static final String TREE_VIEWAP = "treeviewap";
    /**
     * Control key of the search box, which the layout may omit.
     */
    private static final String SEARCHAP = "searchap";
    /**
     * Used both as the model-switch callback id and as the page-cache key holding the previous
     * migrationmodel value, which is restored when the switch is not confirmed.
     */
    private static final String CALLBACK_MODEL = "callback_model";
    /**
     * Callback id of the prompt shown when rows already carry execution sort numbers.
     */
    private static final String CALLBACK_EXECNUM = "callback_execnum";
    /**
     * Callback id of the dependency prompt when checking, and the cache key for the JSON set of
     * dependency object ids to add on Yes.
     */
    private static final String CALLBACK_RELY = "callback_rely";
    /**
     * Callback id of the prompt that offers to apply the changed default sort numbers stored under
     * DEF_NUM_CACHE.
     */
    private static final String CALLBACK_UPDATENUM = "callback_updatenum";
    /**
     * Cache key for the node id from the latest check event, read by the Cancel branches to
     * restore that node.
     */
    private static final String CHECK_NODE = "check_node";
    /**
     * Callback id of the dependency prompt shown when unchecking a node.
     */
    private static final String CALLBACK_RELY_CANCEL = "callback_rely_cancel";
    /**
     * Cache key for the JSON set of entry-row primary keys whose object fails the model check; as
     * a callback id it reaches schemeValidateCallback through the default branch of
     * confirmCallBack.
     */
    private static final String CALLBACK_SCHEME_VALIDATE = "callback_scheme_validate";
    /**
     * Cache key for the node id that the tree focuses on after a dependency prompt is resolved.
     */
    private static final String FOCUS_NODE = "focusNode";
    /**
     * Cache key for the JSON list of node ids that must be unchecked together.
     */
    private static final String CALLBACK_UNCHECK = "callback_uncheck";
    /**
     * Cache key for the JSON map from entry-row primary key to recomputed default sort number.
     */
    private static final String DEF_NUM_CACHE = "defNumCache";
    /**
     * Compared with the string form of the show-parameter status, so new bills skip the
     * sort-number check.
     */
    private static final String ADD_NEW = "ADDNEW";

    /**
     * Created lazily by getSchemeTreeHelper; most other methods build a fresh helper for each use
     * instead.
     */
    private MigrateSchemeHelper migrateSchemeHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定树节点事件
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEWAP);
        // The tree reports check events to treeNodeCheck; all dependency handling starts there.
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        Search search = (Search) this.getView().getControl(SEARCHAP);
        // The null check lets forms whose layout has no search box open without failing here.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the cached helper, so initTree and the later checks in checkSortNum act on the same
        // instance.
        MigrateSchemeHelper helper = getSchemeTreeHelper();
        // 根据该方案已有的迁移对象勾选树
        helper.initTree();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // 获取已选的迁移对象主键
        Set<String> checkNodes = getCheckNodes(entryEntity);

        String status = (String) this.getModel().getValue("status");
        // For status B or C, every node id from the helper is passed as the second argument of
        // checkNodeByDmwObject; for any other status that list is empty.
        if ("B".equals(status) ||
                "C".equals(status)) {
            helper.checkNodeByDmwObject(checkNodes, helper.getNodeIds(), null);
        } else {
            helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
        }
        // Both this check and checkSortNum may each open a confirm, and they run only after the
        // tree is drawn and checked.
        this.checkShcemeObj(this.getView());
        //检测默认顺序号是否有更改
        checkSortNum();
        pageStyleDeal();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed result stops here, so the tree is never redrawn after a failed
        // operation.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();

        MigrateSchemeHelper helper = getSchemeTreeHelper();
        // The checked set is built from the entry rows as they are after the operation, so the
        // redrawn tree matches the saved rows.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // 获取已选的迁移对象主键
        Set<String> checkNodes = getCheckNodes(entryEntity);
        boolean isSysPreset = (boolean)this.getModel().getValue("issyspreset");
        switch (operateKey) {
            // "submit" has no break and falls into "audit", so both share the redraw-and-lock
            // handling.
            case "submit":
                // 提交
            case "audit":
                // 审核
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    // 全部节点置灰前，对已勾选的节点进行勾选
                    helper.initTree();
                    // 将所有节点置灰
                    helper.lockAllNode();
                    helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
                }
                break;
            // "unsubmit" falls into "unaudit"; system-preset schemes keep their tree untouched on
            // both.
            case "unsubmit":
                // 撤回
            case "unaudit":
                // 反审核

                //刷新树节点
                if (!isSysPreset) {
                    helper.initTree();
                    helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
                }
                break;
            case "sortbydefault":
                // 按默认顺序号刷新(检测是否存在执行顺序号，如果有，给出提示)
                this.verifyHaveExecNum(entryEntity);
                break;
            case "sortbysequence":
                // 按执行顺序号排序
                MigrateSortNumExecHelper sortHelper = new MigrateSortNumExecHelper(this.getView());
                sortHelper.sortByExecNum(entryEntity, "dmw_migratescheme");
                break;
            case "updatesequence":
                // 更新顺序号
                EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                // Only the first selected row is used: with rows 2 and 5 selected, row 2 and its
                // sortnumexec are passed to updateSequence.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择行。", "MigrateSchemeEditPlugin_0", "imsc-dmw-platform", new Object[0]));
                    // This return leaves afterDoOperation entirely, not just the switch.
                    return;
                }
                int selectRow = selectRows[0];
                int sortNumExec = entryEntity.get(selectRow).getInt("sortnumexec");
                MigrateSortNumExecHelper updateSortHelper = new MigrateSortNumExecHelper(this.getView());
                updateSortHelper.updateSequence(entryEntity, selectRow, sortNumExec, "dmw_migratescheme");
                break;
            default:
                 break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change item is read, and its old value is kept so a cancelled model
        // switch can be undone.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        String key = e.getProperty().getName();
        if ("migrationmodel".equals(key)) {
            this.modelChanged(oldValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        // Routes each confirm answer to its handler by the callback id given when the prompt was
        // shown.
        switch (callBackId) {
            case CALLBACK_MODEL:
                this.modelCallBack(result);
                break;
            case CALLBACK_RELY:
                this.relyCallback(result);
                break;
            case CALLBACK_RELY_CANCEL:
                this.relyCancelCallback(result);
                break;
            case CALLBACK_EXECNUM:
                // Only an explicit Yes re-sorts by default numbers; any other answer leaves
                // execution numbers as they are.
                if (MessageBoxResult.Yes.equals(result)) {
                    MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
                    lTreeHelper.sortByDefault(this.getModel().getEntryEntity("treeentryentity"), "dmw_migratescheme");
                }
                break;
            case CALLBACK_UPDATENUM:
                this.updateDefNum(result);
                break;
            // Any id not listed, including CALLBACK_SCHEME_VALIDATE, is handled as the removal
            // prompt for unsupported objects.
            default:
                this.schemeValidateCallback(result);
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        // Builds a new helper per search rather than reusing the cached one.
        MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
        helper.serch(searchText);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
        // Stored before any prompt opens, so the Cancel branches of both dependency callbacks know
        // which node to restore or uncheck.
        this.getPageCache().put(CHECK_NODE, currentNodeId);
        // The clicked node together with its child node ids, which are the objects whose
        // dependencies are checked.
        List<String> currentSelectNodeIds = MigrateSchemeHelper.getTreeChildIdList(this.getView(), currentNodeId);
        TreeView treeView = this.getView().getControl(TREE_VIEWAP);
        TreeView.TreeState treeState = treeView.getTreeState();
        // Checked ids as they stand after this click, already including or excluding the clicked
        // node.
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        // 没有勾选的节点时清空分录
        if (selectNodeIds.isEmpty()) {
            // With nothing checked the entry is cleared and no dependency lookup runs.
            this.getModel().deleteEntryData("treeentryentity");
            return;
        }
        // The bill's entity name selects the source system; forms other than the three listed get
        // no dependency handling.
        String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
        switch (billFormId) {
            case "dmw_migratescheme_eas":
            case "dmw_migratescheme_nc":
            case "dmw_migratescheme_ecc":
                boolean checked = treeNodeCheckEvent.getChecked();
                // eas maps to the eas object form and any other listed form to nc, after which ecc
                // is reassigned to its own object form.
                String objectFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migrateobject_eas" : "dmw_migrateobject_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)){
                    objectFormId = "dmw_migrateobject_ecc";
                }
                if (checked) {
                    // When a prompt is shown, the entry is rebuilt later by relyCallback;
                    // otherwise it is rebuilt right away from the checked ids.
                    boolean isRely = this.checkRelyDatas(selectNodeIds, currentSelectNodeIds, objectFormId);
                    if (!isRely) {
                        MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
                        helper.buildTreeEntityByNode(selectNodeIds);
                    }
                } else {
                    // Same pattern on uncheck: a shown prompt defers the rebuild to
                    // relyCancelCallback.
                    boolean isRely = this.cancelCheckRelyDatas(selectNodeIds, currentSelectNodeIds, objectFormId);
                    if (!isRely) {
                        MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
                        helper.buildTreeEntityByNode(selectNodeIds);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取已选迁移对象id集合
     *
     * @param entryEntity 迁移对象分录
     * @return 全部已选迁移对象id集合
     */
    private Set<String> getCheckNodes(DynamicObjectCollection entryEntity) {
        // Rows without a migration object are skipped, and repeated objects collapse into one id
        // string.
        Set<String> checkNodes = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                checkNodes.add(migObj.getString("id"));
            }
        }
        return checkNodes;
    }

    /**
     * 对迁移对象是否支持当前迁移模式进行校验
     *
     * @param view 当前视图
     */
    private void checkShcemeObj(IFormView view) {
        // The multi-select model string is split into a set of option values such as A and B.
        String model = (String) this.getModel().getValue("migrationmodel");
        Set<String> migrateModel = DynamicObjectUtils.getMulcomboSet(model);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dyobj : entryEntity) {
            DynamicObject migobj = dyobj.getDynamicObject("migrateobject");
            if (migobj == null)
                continue;
            // A row is flagged when the model includes A and its object lacks issupportinit, or
            // includes B and lacks issupportall; with model {A, B} an object supporting init but
            // not full migration is flagged.
            boolean result = ((migrateModel.contains("A") && !migobj.getBoolean("issupportinit"))
                    || (migrateModel.contains("B") && !migobj.getBoolean("issupportall")));
            if (result) {
                list.add(dyobj);
            }
        }
        if (!list.isEmpty()) {
            List<String> names = list.stream().map(n -> n.getDynamicObject("migrateobject").getString("name")).collect(Collectors.toList());
            // Entry-row primary keys, not object ids, are cached, since schemeValidateCallback
            // matches rows by their own primary key.
            Set<Long> id = list.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toSet());
            this.getPageCache().put(CALLBACK_SCHEME_VALIDATE, JSONObject.toJSONString(id));
            // The init-model message is chosen whenever A is in the model, even if a row was
            // flagged only for B.
            if (migrateModel.contains("A")) {
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持初始化模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象？", "MigrateSchemeEditPlugin_1", "imsc-dmw-platform", new Object[0]), String.join(",", names));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            } else {
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持全量迁移模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象？", "MigrateSchemeEditPlugin_2", "imsc-dmw-platform", new Object[0]), String.join(",", names));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            }
        }
    }

    /**
     * 检测顺序号是否需要刷新
     */
    private void checkSortNum() {
        // The sort-number check is skipped for a bill being created, whose rows have no stored
        // defaults to compare.
        String status = String.valueOf((this.getView().getFormShowParameter()).getStatus());
        MigrateSchemeHelper schemeHelper = this.getSchemeTreeHelper();
        if (ADD_NEW.equals(status)) {
            return;
        }

        Map<Long, String> moduleSortNumMap = new HashMap<>(16);
        DynamicObjectCollection migObjEntryColl = this.getModel().getEntryEntity("treeentryentity");

        // Module sort numbers come from the module form of the bill's source system; other forms
        // leave the map empty.
        String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
        switch (billFormId) {
            case "dmw_migratescheme_eas":
                moduleSortNumMap.putAll(this.getModuleSortNumMap("dmw_migratemodule_eas", migObjEntryColl));
                break;
            case "dmw_migratescheme_nc":
                moduleSortNumMap.putAll(this.getModuleSortNumMap("dmw_migratemodule_nc", migObjEntryColl));
                break;
            case "dmw_migratescheme_ecc":
                moduleSortNumMap.putAll(this.getModuleSortNumMap("dmw_migratemodule_ecc", migObjEntryColl));
                break;
            default:
                break;
        }
        Map<Object, String> difNumMap = new HashMap<>(8);
        for (DynamicObject entry : migObjEntryColl) {
            // Looks up the object's group (module) id to find that module's sort number.
            long dmw_migratemodule = DynamicObjectUtils.getPkValue(entry.getDynamicObject("migrateobject"), "group");
            String moduleSortNumber = moduleSortNumMap.get(dmw_migratemodule);
            String objectSortNumber = DynamicObjectUtils.getString(entry.getDynamicObject("migrateobject"), "sortnum");
            // The object's own sort number is normalised by getThreeDigit before being joined.
            String objNewNum = schemeHelper.getThreeDigit(new StringBuilder(objectSortNumber));
            // Default number is module number, a dot, then object number: module "02" with
            // normalised object "005" gives "02.005".
            String objNewDefNum = moduleSortNumber + "." + objNewNum;
            String objOldDefNum = entry.getString("sortnumdefault");
            // Only rows whose stored default differs are recorded, keyed by the entry row's
            // primary key.
            if (!objOldDefNum.equals(objNewDefNum)) {
                difNumMap.put(entry.getPkValue(), objNewDefNum);
            }
        }
        if (!difNumMap.isEmpty()) {
            // The differences are cached as JSON because the rows are updated only after the user
            // answers Yes in updateDefNum.
            this.getView().getPageCache().put(DEF_NUM_CACHE, JSON.toJSONString(difNumMap));
            String msg = ResManager.loadKDString("检测到默认顺序号有变，是否更新现有默认顺序号？", "MigrateSchemeEditPlugin_3", "imsc-dmw-platform", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_UPDATENUM, this));
        }
    }

    /**
     * 根据单据形态查询对应模块信息
     *
     * @param formId 单据形态
     * @return 模块集合
     */
    private Map<Long, String> getModuleSortNumMap(String formId, DynamicObjectCollection migObjEntryColl) {
        // Collects the distinct group ids of the rows' objects so a single query fetches every
        // module's sort number.
        Map<Long, String> moduleSortNumMap = new HashMap<>(16);
        Set<Long> moduleIdSet = new HashSet<>(8);
        migObjEntryColl.forEach(n -> {
            DynamicObject migrateObject = n.getDynamicObject("migrateobject");
            if (migrateObject != null) {
                DynamicObject groupObject = migrateObject.getDynamicObject("group");
                if (groupObject != null) {
                    Long id = groupObject.getLong("id");
                    moduleIdSet.add(id);
                }
            }
        });
        // One "in" filter over all module ids; rows without an object or group add nothing to it.
        QFilter qFilter = new QFilter("id", "in", moduleIdSet);
        DynamicObjectCollection moduleObjects = QueryServiceHelperUtils.query(formId,
                String.join(",", "id", "sortnum"),
                new QFilter[]{qFilter});
        for (DynamicObject module : moduleObjects) {
            moduleSortNumMap.put(module.getLong("id"), module.getString("sortnum"));
        }
        return moduleSortNumMap;
    }

    /**
     * 迁移模式发生改变时，进行下一步处理
     *
     * @param oldValue 模型旧值
     */
    private void modelChanged(Object oldValue) {
        // 若已添加迁移对象，二次确认是否更改模型（清空迁移对象分录）
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // The field already holds the new value here; if rows exist, the old value is cached and
        // the clearing waits for modelCallBack.
        if (entryEntity != null && !entryEntity.isEmpty()) {
            this.getPageCache().put(CALLBACK_MODEL, (String) oldValue);
            String msg = ResManager.loadKDString("切换迁移模式将清空迁移对象分录，请确认。", "MigrateSchemeEditPlugin_4", "imsc-dmw-platform", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_MODEL, this));
            // Returning here leaves the entry and tree untouched until the user confirms.
            return;
        }
        // 清空迁移对象分录，刷新全部节点
        this.modelTreeDeal();
        // 控制更新方案相关字段的可见性
        this.pageStyleDeal();
    }

    /**
     * 更新对象顺序号
     *
     * @param result 确认框结果
     */
    private void updateDefNum(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            // Permission is checked before any row is changed.
            PermissionHelper.checkPermission(null, "dmw_migratescheme_eas", "4715a0df000000ac");
            String numCache = this.getView().getPageCache().get(DEF_NUM_CACHE);
            // Parses the map written by checkSortNum; rows with no entry in it keep their stored
            // default.
            Map<Object, String> defNumMap = JSON.parseObject(numCache, Map.class);
            DynamicObjectCollection migObjEntries = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entry : migObjEntries) {
                String defNum = defNumMap.get(entry.getPkValue());
                if (defNum != null) {
                    entry.set("sortnumdefault", defNum);
                }
            }
            // The rows are changed through the data objects directly, so the grid is refreshed and
            // the bill saved to persist them.
            this.getView().updateView("treeentryentity");
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 取消勾选确认节点弹框回调
     *
     * @param result 确认框结果
     */
    private void relyCancelCallback(MessageBoxResult result) {
        MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
        // Yes unchecks the cached dependent nodes too, then rebuilds the entry from the tree's
        // remaining selection.
        if (MessageBoxResult.Yes.equals(result)) {
            // 确认取消勾选
            String unCheck = getPageCache().get(CALLBACK_UNCHECK);
            List<String> list = JSONObject.parseObject(unCheck, List.class);
            String focusNode = getPageCache().get(FOCUS_NODE);

            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            treeView.uncheckNodes(list);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            // With no node left, the entry is cleared before the rebuild.
            if (selectedNodeId.isEmpty()) {
                getModel().deleteEntryData("treeentryentity");
            }
            helper.buildTreeEntityByNode(selectedNodeId);
            // 操作树节点时聚焦节点
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        } else if (MessageBoxResult.Cancel.equals(result)) {
            // 取消
            String checkNode = getPageCache().get(CHECK_NODE);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.add(checkNode);
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), checkNode);
        } else {
            // 忽略
            String relyString = getPageCache().get(CALLBACK_RELY);
            String focusNode = getPageCache().get(FOCUS_NODE);
            Set<String> rely = JSONObject.parseObject(relyString, Set.class);

            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.addAll(new ArrayList<>(rely));
            helper.buildTreeEntityByNode(selectedNodeId);
            // 操作树节点时聚焦节点
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        }
    }

    /**
     * 移除异常迁移对象回调
     *
     * @param result 确认框结果
     */
    private void schemeValidateCallback(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            String ids = getPageCache().get(CALLBACK_SCHEME_VALIDATE);
            // Parses the row keys that checkShcemeObj cached, then collects the indexes of
            // matching rows.
            Set<String> idSet = JSONObject.parseObject(ids, Set.class);
            List<Integer> list = new ArrayList<>(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                if (idSet.contains(entry.getPkValue())) {
                    list.add(i);
                }
            }
            // deleteEntryRows takes a primitive int array, so the index list is copied into one.
            int[] ints = new int[list.size()];
            for (int j = 0; j < list.size(); j++) {
                ints[j] = list.get(j);
            }
            // The flagged rows are deleted, then the bill is saved and refreshed so the stored
            // scheme no longer holds them.
            this.getModel().deleteEntryRows("treeentryentity", ints);
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
        } else {
            // 取消
            this.getView().setEnable(false, new String[]{"conentpanel", "bar_new", "bar_copy", "bar_save", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit"});
            TreeView treeView = (TreeView) this.getControl(TREE_VIEWAP);
            // The tree's root node is read back from the page cache under the tree's own key and
            // redrawn with its nodes set by setTreeEnable.
            TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP), TreeNode.class);
            MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
            helper.setTreeEnable(rootNode);
            treeView.updateNode(rootNode);
            treeView.expand(rootNode.getId());
        }
    }

    /**
     * 依赖项弹框回调
     *
     * @param result 确认框结果
     */
    private void relyCallback(MessageBoxResult result) {
        // Yes adds the cached dependency ids to the tree selection, rebuilds the entry and redraws
        // the checks focused on the clicked node.
        if (MessageBoxResult.Yes.equals(result)) {
            // 确认选中
            String relyString = getPageCache().get(CALLBACK_RELY);
            String focusNode = getPageCache().get(FOCUS_NODE);
            Set<String> rely = JSONObject.parseObject(relyString, Set.class);

            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.addAll(new ArrayList<>(rely));
            MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
            // 操作树节点时聚焦节点
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        } else if (MessageBoxResult.Cancel.equals(result)) {
            // 取消
            String checkNode = getPageCache().get(CHECK_NODE);
            List<String> list = MigrateSchemeHelper.getTreeChildIdList(this.getView(), checkNode);
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            treeView.uncheckNodes(list);
        } else {
            // 忽略
            TreeView treeView = this.getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
            helper.buildTreeEntityByNode(selectedNodeId);
        }
    }


    /**
     * 切换模型后二次确认是否清空树分录
     *
     * @param result 二次确认的操作
     */
    private void modelCallBack(MessageBoxResult result) {
        // 点击是时 直接进行树节点的更改
        if (MessageBoxResult.Yes.equals(result)) {
            // On Yes the entry is cleared, the tree reset and the field visibility updated for the
            // new model.
            this.modelTreeDeal();
            this.pageStyleDeal();
            return;
        }
        // 点击否时，恢复单据头中迁移模式选项
        String oldValue = getPageCache().get(CALLBACK_MODEL);
        // The old value is restored inside beginInit/endInit, keeping the model in init mode so
        // the restore is not handled as a new user change.
        this.getModel().beginInit();
        this.getModel().setValue("migrationmodel", oldValue);
        this.getModel().endInit();
        // The field is refreshed explicitly because the value was set while the model was in init
        // mode.
        this.getView().updateView("migrationmodel");
    }

    /**
     * 按迁移模式控制更新方案相关字段的可见性
     */
    private void pageStyleDeal() {
        String model = (String) this.getModel().getValue("migrationmodel");
        Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(model);
        // A shows the init scheme fields and B the full-migration fields; both options show all
        // four, and neither hides all four.
        if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"initscheme", "initintegrattype", "allscheme", "allintegrattype"});
        } else if (mulcomboSet.contains("A")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"initscheme", "initintegrattype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"allscheme", "allintegrattype"});
        } else if (mulcomboSet.contains("B")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"allscheme", "allintegrattype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"initscheme", "initintegrattype"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"initscheme", "initintegrattype", "allscheme", "allintegrattype"});
        }
    }

    /**
     * 移除已选择的迁移对象，并刷新迁移对象树
     */
    private void modelTreeDeal() {
        // 1.移除迁移对象分录
        this.getModel().deleteEntryData("treeentryentity");
        MigrateSchemeHelper helper = new MigrateSchemeHelper(this.getView());
        // 2.全部节点刷新一次
        helper.initTree();
        // Empty lists redraw the tree with no node checked, matching the cleared entry.
        helper.checkNodeByDmwObject(Collections.emptyList(), Collections.emptyList(), null);
    }

    // ========================== 勾选/取消勾选 检测迁移对象依赖项（deal） ===========================

    /**
     * 检测迁移对象依赖项
     *
     * @param allNodeIds     所有选中节点ID
     * @param currentNodeIds 当前选中节点ID
     */
    private boolean checkRelyDatas(List<String> allNodeIds, List<String> currentNodeIds, String objectFormId) {
        // idSet holds every checked node and currentIdSet only the clicked node and its children;
        // only the latter are queried.
        Set<Long> currentIdSet = new HashSet<>(currentNodeIds.size());

        Set<Long> idSet = new HashSet<>(allNodeIds.size());
        // Node ids must parse as longs, otherwise Long.valueOf throws NumberFormatException.
        allNodeIds.forEach(n -> idSet.add(Long.valueOf(n)));
        currentNodeIds.forEach(n -> currentIdSet.add(Long.valueOf(n)));

        QFilter qFilter = new QFilter("id", "in", currentIdSet);

        Set<String> relyDatas = new HashSet<>(16);
        Set<String> unCheckTree = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();

        // Rows are grouped by object id, and each row carries one dependency through the flattened
        // easobjectrelys fields.
        Map<Object, List<DynamicObject>> migrationMap = QueryServiceHelperUtils.queryAsMapById(objectFormId,
                "id,number,name,easobjectrelys,easobjectrelys.fbasedataid,easobjectrelys.fbasedataid.number,easobjectrelys.fbasedataid.name",
                qFilter.toArray());

        // Fills relyDatas with unchecked dependencies (followed recursively), unCheckTree with the
        // objects needing them, and builder with the message.
        doMigRelyDeal(idSet, migrationMap, relyDatas, unCheckTree, builder, objectFormId);

        builder.append(ResManager.loadKDString("请确认是否一起添加到方案。", "MigrateSchemeEditPlugin_5", "imsc-dmw-platform", new Object[0]));
        // No missing dependency returns false, so the caller builds the entry right away.
        if (relyDatas.isEmpty()) {
            return false;
        } else {
            this.getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
            // 记录存在未选依赖项的节点
            this.getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
            // focusNode 聚焦到用户当前勾选的节点
            getPageCache().put(FOCUS_NODE, currentNodeIds.get(0));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            // Custom labels for the three YesNoCancel buttons, read in relyCallback as Yes, Cancel
            // and the remaining branch.
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(6, ResManager.loadKDString("确定", "MigrateSchemeEditPlugin_6", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(7, ResManager.loadKDString("忽略", "MigrateSchemeEditPlugin_7", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(2, ResManager.loadKDString("取消", "MigrateSchemeEditPlugin_8", "imsc-dmw-platform", new Object[0]));
            this.getView().showConfirm(builder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY, this), btnNameMaps);
            return true;
        }
    }

    /**
     * 取消勾选时检测迁移对象依赖
     *
     * @param selectNodeIdList  所有勾选节点ID
     * @param currentNodeIdList 当前取消勾选节点ID
     * @param objectFormId      迁移对象表单标识
     * @return 是否存在依赖并已弹出确认框
     */
    private boolean cancelCheckRelyDatas(List<String> selectNodeIdList, List<String> currentNodeIdList, String objectFormId) {
        // Only the nodes still checked are queried, to find objects that depend on the ones being
        // unchecked.
        Set<Long> idSet = new HashSet<>(selectNodeIdList.size());
        selectNodeIdList.forEach(n -> idSet.add(Long.valueOf(n)));
        QFilter qFilter = new QFilter("id", "in", idSet);

        Set<String> relyDatas = new HashSet<>(16);
        StringBuilder msgBuilder = new StringBuilder();
        Set<String> unCheckTree = new HashSet<>(16);
        DynamicObjectCollection migrationObjects = QueryServiceHelperUtils.query(objectFormId,
                "id,easobjectrelys,easobjectrelys.fbasedataid,easobjectrelys.fbasedataid.number,easobjectrelys.fbasedataid.name,number,name",
                qFilter.toArray());

        // Marks every still-checked object that depends, directly or through another, on an
        // unchecked node.
        cancelMigRelyDeal(currentNodeIdList, migrationObjects, unCheckTree, msgBuilder);
        msgBuilder.append(ResManager.loadKDString("请确认是否一起取消勾选。", "MigrateSchemeEditPlugin_9", "imsc-dmw-platform", new Object[0]));
        // If nothing depends on the unchecked nodes, false lets the caller rebuild the entry at
        // once.
        if (unCheckTree.isEmpty()) {
            return false;
        } else {
            this.getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
            // 用户确认时需一起取消勾选的节点
            this.getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
            // focusNode 聚焦到第一个勾选的节点
            if (!selectNodeIdList.isEmpty()) {
                getPageCache().put(FOCUS_NODE, selectNodeIdList.get(0));
            }
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;

            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(6, ResManager.loadKDString("确定", "MigrateSchemeEditPlugin_6", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(7, ResManager.loadKDString("忽略", "MigrateSchemeEditPlugin_7", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(2, ResManager.loadKDString("取消", "MigrateSchemeEditPlugin_8", "imsc-dmw-platform", new Object[0]));
            this.getView().showConfirm(msgBuilder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY_CANCEL, this), btnNameMaps);
            return true;
        }
    }

    /**
     * Each map value lists one row per dependency of an object; a dependency id of 0 means the row
     * has none.
     */
    public void doMigRelyDeal(Set<Long> idList, Map<Object, List<DynamicObject>> migrationObjs, Set<String> relyDatas, Set<String> unCheckTree, StringBuilder builder, String objectFormId) {
        for (Map.Entry<Object, List<DynamicObject>> entry : migrationObjs.entrySet()) {
            String objId = String.valueOf(entry.getKey());
            List<DynamicObject> easObjectRelies = entry.getValue();
            StringBuilder relyName = new StringBuilder();
            for (DynamicObject object : easObjectRelies) {
                long relyId = object.getLong("easobjectrelys.fbasedataid");
                // A dependency counts only when it is not checked; the object is then marked and
                // the dependency chain followed to collect names.
                if (relyId != 0 && !idList.contains(relyId)) {
                    unCheckTree.add(objId);
                    this.relyNestDeal(idList, relyDatas, relyName, relyId, objectFormId);
                }
            }
            // The message is added only when names were collected, and the name comes from the
            // object's first row.
            if (relyName.length() > 0) {
                String msg = String.format(ResManager.loadKDString("选择%1$s对象依赖%2$s对象，", "MigrateSchemeEditPlugin_10", "imsc-dmw-platform", new Object[0]),
                        easObjectRelies.get(0).getString("name"),
                        relyName.substring(0, relyName.length() - 1));
                builder.append(msg);
            }
        }
    }

    /**
     * Repeated passes find objects whose dependency is in selectIds; each hit is appended to
     * selectIds, so objects depending on it are found in a later pass.
     */
    public void cancelMigRelyDeal(List<String> selectIds, DynamicObjectCollection migObjects, Set<String> unCheckTree, StringBuilder msgBuilder) {
        int size = migObjects.size();
        boolean isContinue = true;
        int i = 0;
        // At most size passes run, and the loop stops early once a whole pass finds no match.
        while (isContinue && i < size) {
            i++;
            isContinue = false;
            for (Iterator<DynamicObject> iterator = migObjects.iterator(); iterator.hasNext(); ) {
                DynamicObject mig = iterator.next();
                String relyId = mig.getString("easobjectrelys.fbasedataid");
                // Example: X unchecked, Y depends on X, Z depends on Y; pass one marks Y and
                // appends it, pass two then finds Z.
                if (selectIds.contains(relyId)) {
                    isContinue = true;
                    // 把依赖排在被依赖前面 取消勾选
                    selectIds.remove(mig.getString("id"));
                    selectIds.add(mig.getString("id"));

                    // The matched row is removed so later passes do not report it again.
                    iterator.remove();
                    unCheckTree.add(mig.getString("id"));
                    String relyName = mig.getString("easobjectrelys.fbasedataid.name");
                    String msg = String.format(ResManager.loadKDString("%1$s对象依赖%2$s对象，", "MigrateSchemeEditPlugin_11", "imsc-dmw-platform", new Object[0]),
                            mig.getString("name"),
                            relyName);
                    msgBuilder.append(msg);
                    // Breaking restarts the scan from the first remaining row with the enlarged
                    // selectIds.
                    break;
                }
            }
        }
    }

    /**
     * Follows dependencies recursively, loading only enabled and audited objects. The relyDatas
     * set makes each dependency name appear once in relyName. Recursion into a child happens only
     * when that child is neither checked in the tree nor followed already.
     */
    public void relyNestDeal(Set<Long> selectNodeIds, Set<String> relyDatas, StringBuilder relyName, long basedata, String objectFormId) {
        // The dependency is loaded only if it is enabled and audited; otherwise relyObj is null
        // and nothing is added.
        QFilter qFilter = QFilterUtils.getEnableQFilter()
                .and(QFilterUtils.getAuditedQfilter())
                .and("id", "=", basedata);
        DynamicObject relyObj = BusinessDataServiceHelperUtils.loadSingle(objectFormId,
                "id,easobjectrelys,number,name", qFilter.toArray());
        if (relyObj != null) {
            if (!relyDatas.contains(relyObj.getString("id"))) {
                // Names are joined with a full-width comma, which doMigRelyDeal trims from the
                // end.
                relyName.append(relyObj.getString("name")).append('，');
                relyDatas.add(relyObj.getString("id"));
            }
            DynamicObjectCollection easObjectRelys = relyObj.getDynamicObjectCollection("easobjectrelys");
            if (easObjectRelys == null || easObjectRelys.isEmpty()) {
                return;
            }
            for (DynamicObject rely : easObjectRelys) {
                DynamicObject base = rely.getDynamicObject("fbasedataid");
                // The relyDatas check stops a dependency cycle from recursing forever.
                if (!selectNodeIds.contains((Long) base.getPkValue()) && !relyDatas.contains(base.getString("id"))) {
                    this.relyNestDeal(selectNodeIds, relyDatas, relyName, base.getLong("id"), objectFormId);
                }
            }
        }
    }

    private MigrateSchemeHelper getSchemeTreeHelper() {
        // The helper is built on first use and then shared by the callers of this method.
        if (migrateSchemeHelper == null)
            migrateSchemeHelper = new MigrateSchemeHelper(this.getView());
        return migrateSchemeHelper;
    }

    /**
     * 检测是否存在执行顺序号
     *
     * @param entryEntity 执行顺序号集合
     */
    private void verifyHaveExecNum(DynamicObjectCollection entryEntity) {
        boolean haveNum = false;
        // The first row with a nonzero execution number opens the prompt and ends the scan; Yes is
        // handled under CALLBACK_EXECNUM.
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec != 0) {
                haveNum = true;
                String msg = ResManager.loadKDString("已有执行顺序号将被刷新，是否继续执行？", "MigrateSchemeEditPlugin_12", "imsc-dmw-platform", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_EXECNUM));
                break;
            }
        }
        // With no execution numbers present, the rows are sorted by default numbers without
        // asking.
        if (!haveNum) {
            MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
            lTreeHelper.sortByDefault(entryEntity, "dmw_migratescheme");
        }
    }

}
