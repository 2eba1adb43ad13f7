/*
 * Drives the migration guide form by turning the selected schemes or a saved project into the left
 * scope tree and the scope, check, check-parameter, execution and card grids, and by writing those
 * grids back into a project record on save. Switch methods map each guide form name to its
 * project, scheme, object, module and check-item form ids; an unmatched name yields an empty id,
 * and most callers then return early. Shared state lives in the page cache: changeDataMark holds
 * per-object edits, belongSchemeCache maps objects to schemes, checkParamMapping holds parameter
 * names, and existProject and projectstatus track the saved record. buildMigObjFromMulScheme must
 * run before the scheme-based scope build and before save, and setMigCheckParamEntry must run
 * before checkParamData.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 迁移方案工具类
 */
public class MigrateUserGuideProjectHelper {

    /**
     * Used in two places: when a repair way's row index cannot be read, and when an org id cannot
     * be parsed; both errors are logged and processing continues.
     */
    private static final Log logger = LogFactory.getLog(MigrateUserGuideProjectHelper.class);

    /**
     * Alias that both tree queries give their parent column ("parent parentid" for modules, "group
     * parentid" for objects), so the recursion can read one field for either kind of row.
     */
    private static final String PARENT_ID = "parentid";

    /**
     * Status passed up by recursiveAddChildLeafLess meaning the caller should attach this node
     * because something below it is shown.
     */
    private static final String ADD_NODE = "A";

    /**
     * Status meaning nothing under this node leads to a selected object, so the caller attaches
     * nothing.
     */
    private static final String ADD_NONE = "B";

    /**
     * Status meaning this node is itself a selected object; the caller marks itself for attaching
     * but does not attach the object node.
     */
    private static final String ADD_PARENT = "C";

    /**
     * Number of related-page slots on one card row (reltips1..12, relpageid1..12 and so on); the
     * card builders fill at most this many and the copy loops read and write exactly this many.
     */
    public static final int tipMax = 12;

    /**
     * Only static methods are offered, so instances are not created.
     */
    private MigrateUserGuideProjectHelper() {

    }

    /**
     * 初始化左侧迁移范围树节点
     *
     * @param view
     * @param treeView
     */
    public static void initTree(IFormView view, String treeView) {
        // The same key names both the tree control and the page-cache entry written at the end, so
        // callers that read the cached tree use the control key.
        TreeView tree = view.getControl(treeView);
        // Clearing first lets the tree be rebuilt after the scheme selection changes without
        // duplicate nodes.
        tree.deleteAllNodes();

        // 构建数据库树
        TreeNode rootNode = buildLeftTree(view, tree);

        // The cached JSON is the full tree returned by buildLeftTree, including object leaves,
        // while the control itself shows only the pruned copy; readers of this cache therefore see
        // every node.
        view.getPageCache().put(treeView, JSON.toJSONString(rootNode));
    }


    /**
     * 构建左侧迁移范围树
     *
     * @param view
     * @param tree
     */
    private static TreeNode buildLeftTree(final IFormView view, TreeView tree) {
        //获取关联的迁移范围
        Object[] schemeIds = getMulMigSchemeIds(view);
        // Module rows and selected object rows come back in one collection, and the tree recursion
        // treats them alike.
        DynamicObjectCollection migrateObjectList = queryMigrationObject(view, schemeIds);

        // Sorting by sortnum once here means every child list the recursions filter out of this
        // list is already in display order; modules and objects share one numbering.
        List<DynamicObject> treeObjects = migrateObjectList
                .stream()
                .sorted(Comparator.comparing(n -> n.getInt("sortnum")))
                .collect(Collectors.toList());

        //全部树结点都显示
        String name = ResManager.loadKDString("全部", "MigrateUserGuideProjectHelper_0", "imsc-dmw-platform");
        // The root uses id "0", matching the parent value 0 that marks first-level rows, so
        // first-level rows become its children.
        TreeNode rootNode = new TreeNode("", "0", name);

        //只显示叶子结点
        TreeNode rootNodeLeafLess = new TreeNode("", "0", name);
        // Only the pruned root is placed on the control; rootNode is built solely for the cache.
        tree.addNode(rootNodeLeafLess);

        //迁移范围数据过多，以缓存迁移范围的id作为根据
        Set<Long> migObjIds = getMigObjIds(view, schemeIds);

        // 构建树
        for (DynamicObject treeObj : treeObjects) {
            // A parent value of 0 marks a first-level row; deeper rows are reached only through
            // the recursion, so rows whose parent is missing from the list never appear.
            long parentId = treeObj.getLong(PARENT_ID);
            // 父节点为0L，代表是一级节点
            if (parentId == 0L) {
                TreeNode treeNode = new TreeNode(rootNode.getId(), treeObj.getString("id"), treeObj.getString("name"));
                // The return value is ignored, so in the full tree every first-level row is
                // attached even if nothing under it is selected.
                recursiveAddChildLeaf(treeNode, treeObjects, treeObj, migObjIds);
                rootNode.addChild(treeNode);

                //只显示叶子结点
                TreeNode treeNodeLeafLess = new TreeNode(rootNodeLeafLess.getId(), treeObj.getString("id"), treeObj.getString("name"));
                // This recursion's status is not used here; whether the first-level node is shown
                // is decided by the child check below instead.
                recursiveAddChildLeafLess(treeNodeLeafLess, treeObjects, treeObj, migObjIds);
                // A first-level node goes to the displayed tree only when the recursion attached
                // at least one child node to it.
                if (treeNodeLeafLess.getChildren() != null) {
                    rootNodeLeafLess.addChild(treeNodeLeafLess);
                }
            }

        }
        // The full tree is returned for caching; the displayed tree already lives on the control.
        return rootNode;
    }

    /**
     * 获取关联的方案id
     *
     * @param view
     * @return
     */
    public static Object[] getMulMigSchemeIds(IFormView view) {
        // The multi-select holds wrapper rows whose fbasedataid property is the actual scheme.
        DynamicObjectCollection mulSchemeData = (DynamicObjectCollection) view.getModel()
                .getValue("mulmigratescheme");
        // A missing collection leaves size at 0, giving an empty array, so the "in" filters built
        // from it match nothing.
        int size = 0;
        if (!CommonUtils.isNull(mulSchemeData)) {
            size = mulSchemeData.size();
        }
        Object[] pkArray = new Object[size];
        for (int i = 0; i < size; i++) {
            DynamicObject scheme = mulSchemeData.get(i).getDynamicObject("fbasedataid");
            // Primary keys keep the order in which schemes appear in the multi-select.
            pkArray[i] = scheme.getPkValue();
        }
        return pkArray;
    }

    private static DynamicObjectCollection queryMigrationObject(final IFormView view, Object[] schemeIds) {
        // With no object form for this guide the tree gets no rows and shows only its root.
        String objectFormId = getObjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(objectFormId)) {
            return new DynamicObjectCollection();
        }
        // Only objects in the selected scope are fetched, so unselected objects never enter the
        // tree.
        Set<Long> migObjIds = getMigObjIds(view, schemeIds);
        QFilter selectMigrateObjFilter = new QFilter("id", "in", migObjIds);
        // The object's group is aliased as parentid so each object hangs under its module row.
        DynamicObjectCollection queryList = QueryServiceHelper.query(objectFormId,
                "id,name,number,group parentid,sortnum",
                new QFilter[]{selectMigrateObjFilter});
        // Every enabled module is fetched unfiltered; modules without selected objects are pruned
        // later by the recursions, not by this query.
        DynamicObjectCollection modelList = QueryServiceHelper.query(getModuleFormIdByUserGuide(view),
                "id,parent parentid,name,number,sortnum",
                QFilterUtils.getEnableQFilter().toArray());


        // Objects are appended after modules into one list; the tree code then matches children by
        // parentid string across both kinds.
        modelList.addAll(queryList);
        return modelList;

    }

    /**
     * 获取迁移范围的主对象id集合
     *
     * @param view
     * @param schemeIds
     * @return
     */
    public static Set<Long> getMigObjIds(final IFormView view, Object[] schemeIds) {
        // Duplicate object ids from several schemes collapse in the set, so each object counts
        // once.
        Set<Long> migObjIds = new HashSet<>(8);
        // 有迁移方案id代表已经保存或者复制的话，直接根据id取主对象的范围
        long migrateProjectId = getCurrentMigrationProjectId(view);
        // Set to "yes" elsewhere when the scheme selection changes, forcing the scope to be read
        // from schemes even for a saved project.
        String schemeIsChanged = view.getPageCache().get("schemeIsChanged");
        // Schemes are the source for an unsaved project or after a scheme change; otherwise the
        // saved project's scope is used. Example: project id 42 and flag absent reads project 42's
        // entries; project id 42 and flag "yes" reads the schemes.
        if (migrateProjectId == 0L || "yes".equals(schemeIsChanged)) {
            String schemeFormId = getSchemeFormIdByUserGuide(view);
            if (StringUtil.isNotEmpty(schemeFormId)) {
                QFilter qFilter = new QFilter("id", "in", schemeIds);
                // Selecting an entry field flattens the result to one row per scheme entry, so the
                // loop below sees every entry's object.
                DynamicObjectCollection migSchemes = QueryServiceHelperUtils.query(schemeFormId,
                        "id,treeentryentity,treeentryentity.migrateobject",
                        qFilter.toArray());
                for (DynamicObject migScheme : migSchemes) {
                    migObjIds.add(migScheme.getLong("treeentryentity.migrateobject"));
                }
            }

        } else {
            // An unknown guide gives an empty form id here; unlike the scheme branch this one is
            // not guarded.
            String projectFormId = getProjectFormIdByUserGuide(view);
            QFilter qFilter = new QFilter("id", "=", migrateProjectId);
            DynamicObjectCollection projectEntry = QueryServiceHelper.query(projectFormId,
                    "id,number,treeentryentity.migrateobject",
                    qFilter.toArray());
            for (DynamicObject entry : projectEntry) {
                // Each row is one project scope entry, carrying that entry's object id.
                long objectId = entry.getLong("treeentryentity.migrateobject");
                migObjIds.add(objectId);
            }
        }
        return migObjIds;
    }

    /**
     * 迁移范围（叶子节点显示)
     *
     * @param treeNode
     * @param migrateObjList
     * @param treeObject
     * @param migObjIds
     * @return
     */
    private static boolean recursiveAddChildLeaf(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                                 DynamicObject treeObject, Set<Long> migObjIds) {
        // The id is read as a string because children are matched by comparing it with their
        // parentid string.
        String id = treeObject.getString("id");
        // Each call scans the whole list for its children, so the work grows with the square of
        // the row count.
        List<DynamicObject> childrenAreas = migrateObjList.stream()
                .filter(n -> id.equals(n.getString(PARENT_ID)))
                .collect(Collectors.toList());

        // A node survives if it has children at all or is a selected object; a module with
        // children returns true even when none of those children survive.
        if (!childrenAreas.isEmpty() || migObjIds.contains(treeObject.get("id"))) {
            // 方法递归添加树节点
            for (DynamicObject childClass : childrenAreas) {
                // A fresh one-element list per child is handed to addChildren, so children are
                // appended one by one in sorted order.
                List<TreeNode> children = new ArrayList<>(8);
                TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"), childClass.getString("name"));
                // A child node is attached only when its own recursion reports it survived.
                if (recursiveAddChildLeaf(treeNodeTmp, migrateObjList, childClass, migObjIds)) {
                    children.add(treeNodeTmp);
                    treeNode.addChildren(children);
                }
            }
        } else {
            // A childless row that is not a selected object is dropped and nothing is attached.
            return false;
        }
        return true;
    }


    /**
     * Decides which nodes appear in the displayed tree. ADD_NONE (B) is returned for a node with
     * no children that is not a selected migration object. ADD_PARENT (C) is returned for any
     * selected migration object, even one with children. For any other node, the children are
     * walked and ADD_NODE is returned if any child leads to a selected object, else ADD_NONE.
     * Migration objects are never
     * attached themselves; they only cause their parent to be attached.
     */
    private static String recursiveAddChildLeafLess(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                                    DynamicObject migrateObj, Set<Long> migObjIds) {
        String id = migrateObj.getString("id");
        // Starts as "add nothing"; the loop below can only raise it to ADD_NODE.
        String status = ADD_NONE;
        // Same child lookup as in the full-tree recursion: rows whose parentid equals this row's
        // id.
        List<DynamicObject> childrenAreas = migrateObjList.stream().filter(n -> id.equals(n.getString(PARENT_ID))).collect(Collectors.toList());

        if (childrenAreas.isEmpty() && !migObjIds.contains(migrateObj.get("id"))) {
            return ADD_NONE;
        } else if (migObjIds.contains(migrateObj.get("id"))) {
            // Returning before the loop means nothing beneath a selected object is examined or
            // placed in the displayed tree.
            return ADD_PARENT;
        } else {
            //A代表需要添加节点，B代表不需要添加，C代表需要添加父节点
            // 方法递归添加树节点
            for (DynamicObject childClass : childrenAreas) {
                List<TreeNode> children = new ArrayList<>(8);
                // A candidate node is built for every child but only becomes part of the tree when
                // the child reports ADD_NODE.
                TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"), childClass.getString("name"));
                // status only moves to ADD_NODE, so a later child that leads nowhere does not undo
                // an earlier one. Example: the children return A then B, so the node reports A.
                String childStatus = recursiveAddChildLeafLess(treeNodeTmp, migrateObjList, childClass, migObjIds);
                switch (childStatus) {
                    case ADD_NODE:
                        // Only module children that themselves lead to a selected object are
                        // attached here.
                        children.add(treeNodeTmp);
                        treeNode.addChildren(children);
                        status = ADD_NODE;
                        break;
                    case ADD_NONE:
                        break;
                    case ADD_PARENT:
                        //对于迁移范围节点就不在显示
                        status = ADD_NODE;
                        break;
                    default:
                        break;
                }

            }
        }
        return status;
    }

    /**
     * 获取迁移方案id
     *
     * @param view
     * @return
     */
    public static long getCurrentMigrationProjectId(final IFormView view) {
        // The project is found by the number typed on the guide, not by a cached id, so a project
        // becomes visible here once a record with that number exists.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isNotEmpty(projectFormId)) {
            String projectNumber = (String) view.getModel().getValue("projectnumber");
            QFilter migrateNumFilter = new QFilter("number", "=", projectNumber);
            // queryOne returns a single match; the number is treated as unique among projects of
            // this form.
            DynamicObject migrateProject = QueryServiceHelper.queryOne(projectFormId, "id",
                    new QFilter[]{migrateNumFilter});
            if (migrateProject != null) {
                return migrateProject.getLong("id");
            }
        }

        // 0 is the "not saved" marker that getMigObjIds and isEntryChanged test against.
        return 0L;
    }

    public static void clearExecNumberRecord(IFormView view) {
        // changeDataMark is JSON mapping a migration object id to the field values the user edited
        // for it.
        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        // An absent cache entry parses to null, which is why the null check follows.
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        if (!CommonUtils.isNull(objectMapMap)) {
            for (Map<String, String> objectMap : objectMapMap.values()) {
                // Removing only the execution order keeps the other edited flags while letting the
                // order fall back to the scheme-derived numbering.
                objectMap.remove("sortnumexec");
            }
        }
        // When the cache held nothing the map is null and is written back as the JSON text "null";
        // other readers compare the cached string with "null" for this reason.
        view.getPageCache().put("changeDataMark", JSON.toJSONString(objectMapMap));
    }

    /**
     * 构建迁移范围界面的表体
     *
     * @param view
     * @param fromCache
     */
    public static DynamicObjectCollection buildMigObjFromMulScheme(IFormView view, boolean fromCache) {
        // Returned empty when the guide has no scheme form, so callers iterate nothing.
        DynamicObjectCollection schemeEntries = new DynamicObjectCollection();
        String schemeFormId = getSchemeFormIdByUserGuide(view);
        if (StringUtil.isEmpty(schemeFormId)) {
            return schemeEntries;
        }
        Object[] schemeIds = MigrateUserGuideProjectHelper.getMulMigSchemeIds(view);
        // Renumbering and re-sorting happen only when more than one scheme is selected; a single
        // scheme keeps its entries' own order and sortnumexec.
        boolean isMul = schemeIds.length > 1;
        // Full scheme objects are loaded so their tree entries, with the object references, are
        // available in memory.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeIds,
                MetadataServiceHelper.getDataEntityType(schemeFormId));
        DynamicObjectCollection schemeEntriesDup = new DynamicObjectCollection();
        for (DynamicObject scheme : schemes) {
            // Entries are gathered scheme by scheme in the selection order, which decides tie
            // order in the sort below.
            schemeEntriesDup.addAll(scheme.getDynamicObjectCollection("treeentryentity"));
        }
        // Default order numbers are compared as BigDecimal, so "10" sorts after "9" and values
        // such as "1.5" work; the stream sort is stable, so equal numbers keep scheme order.
        List<DynamicObject> entryList = isMul
                ? schemeEntriesDup
                .stream()
                .sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault"))))
                .collect(Collectors.toList())
                : new ArrayList<>(schemeEntriesDup);

        // Maps each object's primary key to the ids of every selected scheme that contains it.
        Map<Object, List<Object>> schemeObjMap = new HashMap<>(8);
        // Tracks objects already taken, so an object listed by several schemes yields one row.
        Set<Object> idSet = new HashSet<>(8);
        // Dense rank starting at 1: equal default numbers share a rank and each new number adds
        // one. Example: defaults 1, 1, 3, 5 give execution numbers 1, 1, 2, 3.
        int sortNum = 1;
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // The entry's parent is the scheme that owns it, which supplies the scheme id for the
            // belong list.
            DynamicObject scheme = (DynamicObject) entry.getParent();
            List<Object> tempList = new ArrayList<>(2);
            if (migObj != null) {
                // Only the first occurrence of an object, in sorted order, becomes a row; later
                // occurrences just add their scheme to the belong list.
                if (!idSet.contains(migObj.getPkValue())) {
                    if (isMul) {
                        // The comparison is with the previous entry in the sorted list even if
                        // that entry was a skipped duplicate, so a duplicate can still end a run
                        // of equal numbers.
                        if (i - 1 >= 0) {
                            DynamicObject entryPre = entryList.get(i - 1);
                            if (entryPre.getString("sortnumdefault").equals(entry.getString("sortnumdefault"))) {
                                entry.set("sortnumexec", sortNum);
                            } else {
                                sortNum++;
                                entry.set("sortnumexec", sortNum);
                            }
                        } else {
                            // The first entry of the sorted list starts the ranking at 1.
                            entry.set("sortnumexec", sortNum);
                        }
                    }
                    // The loaded scheme entry itself is added, so the sortnumexec set above lives
                    // on that in-memory entry.
                    schemeEntries.add(entry);
                    tempList.add(scheme.getPkValue());
                } else {
                    // For a repeat object the list already stored for it is extended with this
                    // scheme's id.
                    tempList = schemeObjMap.get(migObj.getPkValue());
                    tempList.add(scheme.getPkValue());
                }
                // Re-putting the same list for repeats is harmless; for first occurrences this
                // stores the new list.
                schemeObjMap.put(migObj.getPkValue(), tempList);
                idSet.add(migObj.getPkValue());
            }
        }

        // Written on every call; buildScopeEntryByScheme and setMigrateEntryValue read it back, so
        // this method must run before them.
        String belongSchemeStr = JSON.toJSONString(schemeObjMap);
        view.getPageCache().put("belongSchemeCache", belongSchemeStr);
        // Callers pass true when the user's cached edits should override the scheme-derived order.
        if (fromCache) {
            updateEntryFromCache(view, schemeEntries);
        }

        return schemeEntries;
    }

    /**
     * 构建迁移范围界面的表体
     *
     * @param view
     * @param project
     * @param fromCache
     */
    public static DynamicObjectCollection buildMigObjFromProject(IFormView view, DynamicObject project,
                                                                 boolean fromCache) {
        // The project's own entry collection is returned, so the cache edits applied below change
        // that loaded project in memory.
        DynamicObjectCollection migrateEntries = project.getDynamicObjectCollection("treeentryentity");
        if (fromCache) {
            updateProjectEntriesFromCache(view, migrateEntries);
        }
        return migrateEntries;
    }

    /**
     * 从迁移范围修改表单迁移范围提取前次编辑的内容
     *
     * @param view
     * @param schemeEntries
     */
    public static void updateEntryFromCache(IFormView view, DynamicObjectCollection schemeEntries) {
        // Reads the per-object edit cache written by
        // MigrateUserGuideRelationHelper.recordChangeData.
        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        // An absent cache parses to null, which the check inside the loop guards.
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        for (DynamicObject scheme : schemeEntries) {
            DynamicObject migObj = scheme.getDynamicObject("migrateobject");
            if (migObj != null) {
                // The object id is looked up as a Long in the map parsed from JSON.
                Long migObjId = migObj.getLong("id");
                if ((objectMapMap != null) && !CommonUtils.isNull(objectMapMap.get(migObjId))) {
                    Map<String, String> dataMap = objectMapMap.get(migObjId);

                    // Only the execution order is taken over for scheme entries; an entry with no
                    // cached order keeps the number computed from the schemes.
                    if (dataMap.get("sortnumexec") != null) {
                        scheme.set("sortnumexec", dataMap.get("sortnumexec"));
                    }
                }
            }
        }
        // Sorting on BigDecimal of sortnumexec orders the edited numbers numerically, so 10
        // follows 9.
        List<DynamicObject> entryList = schemeEntries
                .stream()
                .sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumexec"))))
                .collect(Collectors.toList());
        // Clearing and re-adding in place keeps the caller's collection reference valid while
        // changing its order.
        schemeEntries.clear();
        schemeEntries.addAll(entryList);

    }

    /**
     * 从迁移范围表单迁移范围提取前次编辑的内容
     *
     * @param view
     * @param projectEntries
     */
    public static void updateProjectEntriesFromCache(IFormView view, DynamicObjectCollection projectEntries) {
        // Same cache as updateEntryFromCache, applied to a saved project's scope entries.
        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        for (DynamicObject entry : projectEntries) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                Long migObjId = migObj.getLong("id");
                if ((objectMapMap != null) && !CommonUtils.isNull(objectMapMap.get(migObjId))) {
                    Map<String, String> dataMap = objectMapMap.get(migObjId);
                    // These five flags are copied whenever a cache entry exists for the object, so
                    // a flag missing from the cache is set to null rather than kept.
                    entry.set("migbotp", dataMap.get("migbotp"));
                    entry.set("migdap", dataMap.get("migdap"));
                    entry.set("migrecord", dataMap.get("migrecord"));
                    entry.set("enableinvaliddata", dataMap.get("enableinvaliddata"));
                    entry.set("disableinvaliddata", dataMap.get("disableinvaliddata"));
                    // Order is copied only when cached, and unlike the scheme variant the entries
                    // are not re-sorted here.
                    if (dataMap.get("sortnumexec") != null) {
                        entry.set("sortnumexec", dataMap.get("sortnumexec"));
                    }
                }
            }
        }
    }

    /**
     * True when the scope may differ from the saved project: either the scheme selection differs
     * or any per-object edit is cached.
     */
    public static boolean isEntryChanged(IFormView view, long migrateProjectId) {
        Set<Object> nowIdSet = new HashSet<>(8);
        Set<Object> preIdSet = new HashSet<>(8);
        // For an unsaved project both sets stay empty and compare equal, so only the edit cache
        // decides.
        if (migrateProjectId > 0) {
            String projectFormId = getProjectFormIdByUserGuide(view);
            if (StringUtil.isNotEmpty(projectFormId)) {
                QFilter qFilter = new QFilter("id", "=", migrateProjectId);
                // Selecting a multi-select sub-field returns one row per selected scheme, so every
                // saved scheme id is collected.
                DynamicObjectCollection preSchemes = QueryServiceHelperUtils.query(projectFormId,
                        "id,number,mulmigratescheme,mulmigratescheme.fbasedataid,mulmigratescheme.fbasedataid_id", qFilter.toArray());

                DynamicObjectCollection nowSchemes = (DynamicObjectCollection) view.getModel().getValue("mulmigratescheme");
                for (DynamicObject entry : preSchemes) {
                    preIdSet.add(entry.getLong("mulmigratescheme.fbasedataid_id"));
                }
                for (DynamicObject entry : nowSchemes) {
                    // Rows of the current multi-select without a scheme are skipped.
                    DynamicObject nowScheme = entry.getDynamicObject("fbasedataid");
                    if (nowScheme != null) {
                        nowIdSet.add(nowScheme.getPkValue());
                    }
                }
            }
        }
        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        // Unchanged only when nothing is cached (or the cached text is "null") and the scheme sets
        // are equal. Example: saved {1, 2}, current {1, 2}, no cache gives false; adding scheme 3
        // gives true.
        boolean isMark = ((CommonUtils.isNull(objectMapMapStr)
                || "null".equals(objectMapMapStr))
                && nowIdSet.equals(preIdSet));

        return !isMark;
    }

    /**
     * 构建迁移范围页签
     *
     * @param view
     */
    public static void buildScopeEntry(IFormView view, DynamicObjectCollection entryColl, List<Object> migObjIdList, String type) {
        // Without a project form for this guide the scope grid is left untouched.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        switch (type) {
            case "dmw_migratescheme":
                // An empty project object is created only to read the physical table alias of its
                // scope entry, which is then used to allocate ids.
                DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
                String tableName = newDynObj.getDynamicObjectCollection("treeentryentity")
                        .getDynamicObjectType().getAlias();
                // Every scheme entry gets a freshly generated id, so rows built from schemes do
                // not reuse the schemes' entry ids.
                Map<Long, Object> idMappingMap = getIdMappingMap(entryColl, tableName);

                buildScopeEntryByScheme(view, entryColl, migObjIdList, idMappingMap);
                break;
            case "dmw_migrateproject":
                // Project rows keep their saved entry ids, so a later save updates the same
                // entries.
                buildScopeEntryByProject(view, entryColl, migObjIdList);
                break;
            // Any other type leaves the grid as it was.
            default:
                break;
        }
    }

    /**
     * 排序迁移范围界面序号
     *
     * @param view
     * @param entryEntity
     */
    public static void sortScopeEntryByDefault(IFormView view, DynamicObjectCollection entryEntity) {
        // The sort is stable, so rows with equal default numbers keep their grid order.
        List<DynamicObject> sortEntryList = entryEntity
                .stream()
                .sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault"))))
                .collect(Collectors.toList());
        // Every row's object id is collected so that the rebuild below keeps all rows; each row
        // must carry an object.
        List<Object> migObjIdList = entryEntity
                .stream()
                .map(n -> n.getDynamicObject("migrateobject").getPkValue())
                .collect(Collectors.toList());
        // The grid must have at least one row; the first row in default order starts the rank at
        // 1.
        sortEntryList.get(0).set("sortnumexec", 1);
        // Dense rank on the default numbers. Example: defaults 2, 2, 5 become execution numbers 1,
        // 1, 2.
        for (int i = 1; i < sortEntryList.size(); i++) {
            DynamicObject entryNow = sortEntryList.get(i);
            DynamicObject entryPre = sortEntryList.get(i - 1);
            String numNow = entryNow.getString("sortnumdefault");
            String numPre = entryPre.getString("sortnumdefault");
            // Each row builds on the number just written to the previous row, so the ranking runs
            // in one pass.
            int sortNumber = entryPre.getInt("sortnumexec");
            if (!numNow.equals(numPre)) {
                sortNumber++;
            }
            sortEntryList.get(i).set("sortnumexec", sortNumber);
        }
        // The guide type makes the rebuilt rows read their scheme column from the entries'
        // "scheme" field.
        buildScopeEntryBySortEntryList(view, sortEntryList, migObjIdList, "dmw_migrateuserguide");
        //更新缓存，保存的时候不自动更新
        DynamicObjectCollection schemeEntries = buildMigObjFromMulScheme(view, false);
        // Every index is listed so that every scheme entry is recorded into the edit cache.
        int[] rows = new int[schemeEntries.size()];
        for (int i = 0; i < schemeEntries.size(); i++) {
            rows[i] = i;
        }
        MigrateUserGuideRelationHelper.recordChangeData(view, schemeEntries, rows, true);
    }

    /**
     * 重新构建迁移范围界面的表体
     *
     * @param view
     * @param sortEntryList
     */
    public static void buildScopeEntryBySortEntryList(IFormView view, List<DynamicObject> sortEntryList,
                                                      List<Object> migObjIdList, String type) {
        IDataModel model = view.getModel();
        // Existing rows are removed first, so the grid ends up holding exactly the filtered,
        // sorted entries.
        model.deleteEntryData("treeentryentity");
        DynamicObjectCollection entryEntities = model.getEntryEntity("treeentryentity");
        // Sequence numbers count only rows actually added, so filtered-out entries leave no gaps.
        int j = 1;
        for (int i = 0; i < sortEntryList.size(); i++) {
            DynamicObject entry = sortEntryList.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Entries without an object or whose object is not in the id list are skipped.
            if (migObj != null && migObjIdList.contains(migObj.getPkValue())) {
                DynamicObject row = entryEntities.addNew();
                // The source entry's id is kept, so a row maps back to the same stored entry.
                row.set("id", entry.getPkValue());
                row.set("seq", j++);
                row.set("executetype", entry.getString("executetype"));
                row.set("migrateobject", migObj);
                row.set("sortnumexec", entry.get("sortnumexec"));
                row.set("sortnumdefault", entry.get("sortnumdefault"));
                row.set("belongschemes", entry.get("belongschemes"));

                row.set("integrattype", entry.getString("integrattype"));
                // Guide entries keep their scheme in "scheme", project entries in "startscheme";
                // any other type leaves the column empty.
                if ("dmw_migrateuserguide".equals(type)) {
                    row.set("scheme", entry.get("scheme"));
                } else if ("dmw_migrateproject".equals(type)) {
                    row.set("scheme", entry.get("startscheme"));
                }
                row.set("migbotp", entry.get("migbotp"));
                row.set("migdap", entry.get("migdap"));
                row.set("migrecord", entry.get("migrecord"));
                row.set("enableinvaliddata", entry.get("enableinvaliddata"));
                row.set("disableinvaliddata", entry.get("disableinvaliddata"));
                row.set("supportperiodmig", entry.get("supportperiodmig"));
                row.set("supportorgmig", entry.get("supportorgmig"));
            }
        }
        // The model cache is refreshed before the view so the redrawn grid shows the new rows.
        model.updateEntryCache(entryEntities);
        view.updateView("treeentryentity");
    }

    private static void buildScopeEntryByScheme(IFormView view, DynamicObjectCollection schemeEntries,
                                                List<Object> migObjIdList, Map<Long, Object> idMappingMap) {

        // Unlike the other builders the collection is cleared directly rather than through
        // deleteEntryData.
        DynamicObjectCollection entryEntries = view.getModel().getEntryEntity("treeentryentity");
        entryEntries.clear();
        // Filled by buildMigObjFromMulScheme; that call must come first or the parsed map is null
        // and the belong-scheme lookup below fails.
        String schemeObjMapStr = (String) view.getPageCache().get("belongSchemeCache");
        Map<Object, List<Object>> schemeObjMap = JSON.parseObject(schemeObjMapStr, Map.class);


        // By default the initialisation set of object fields is read; migration model "B" switches
        // to the matching "all" set. The same switch appears in setMigExecEntryByScheme and
        // setMigrateEntryValue.
        String intiType = "initintegrattype";
        String scheme = "initschemeid";
        String migBotp = "migbotpini";
        String migDap = "migdapini";
        String migRecord = "migrecordini";
        String migrateModel = (String) view.getModel()
                .getValue("migrationmodel");
        if ("B".equals(migrateModel)) {
            intiType = "allintegrattype";
            scheme = "allschemeid";
            migBotp = "migbotpall";
            migDap = "migdapall";
            migRecord = "migrecordall";
        }

        // Attributes not carried on the entry's object reference (org and period support, data
        // page) are fetched in one query keyed by object id.
        String guideFormId = view.getModel().getDataEntityType().getName();
        Map<Long, DynamicObject> migObjMap = getEntryMigObjMap(schemeEntries,
                getMigObjFormIdByUserGuide(guideFormId), "migrateobject_id");
        // j counts rows actually added and is the grid row index passed to setEnable.
        int j = 0;
        for (int i = 0; i < schemeEntries.size(); i++) {
            DynamicObject entry = (DynamicObject) schemeEntries.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Each entry must have an object here; entries without one are not skipped in this
            // loop.
            DynamicObject migObjOtherAttr = migObjMap.get(migObj.getLong("id"));
            if (migObjIdList.contains(migObj.getPkValue())) {
                DynamicObject row = entryEntries.addNew();
                // The new id generated for this entry's old id is used, so the guide row is new
                // rather than a copy of the scheme entry.
                row.set("id", idMappingMap.get(entry.getLong("id")));
                row.set("migrateobject", migObj);
                row.set("sortnumdefault", entry.get("sortnumdefault"));
                row.set("sortnumexec", entry.get("sortnumexec"));
                // The belong-scheme multi-select gets one row per scheme that lists the object,
                // with only the id set.
                DynamicObjectCollection belongSchemes = row.getDynamicObjectCollection("belongschemes");
                List<Object> schemeObjList = schemeObjMap.get(migObj.getPkValue());
                for (Object belongSchemeId : schemeObjList) {
                    DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", belongSchemeId);
                    belongSchemes.add(tempSchemes);
                }

                row.set("integrattype", migObj.getString(intiType));
                // Writing scheme_id stores the scheme reference by its key alone.
                row.set(String.join("_", "scheme", "id"), migObj.get(scheme));
                // Each flag is text from getModifyRecord parsed with Boolean.parseBoolean, so only
                // "true" in any case gives true and null or any other text gives false.
                boolean supportBotp = Boolean.parseBoolean(MigrateUserGuideRelationHelper.
                        getModifyRecord(view, migObj, migBotp));
                boolean supportDap = Boolean.parseBoolean(MigrateUserGuideRelationHelper.
                        getModifyRecord(view, migObj, migDap));
                boolean supportRecord = Boolean.parseBoolean(MigrateUserGuideRelationHelper.
                        getModifyRecord(view, migObj, migRecord));

                boolean supportEnable = Boolean.parseBoolean(MigrateUserGuideRelationHelper.
                        getModifyRecord(view, migObj, "enableinvaliddata"));
                boolean supportDisable = Boolean.parseBoolean(MigrateUserGuideRelationHelper.
                        getModifyRecord(view, migObj, "disableinvaliddata"));
                // A cell's editability follows its value: a flag that comes out false is also
                // locked for that row.
                view.setEnable(supportBotp, j, "migbotp");
                view.setEnable(supportDap, j, "migdap");
                // j advances once per added row, on the last setEnable call.
                view.setEnable(supportRecord, j++, "migrecord");
                row.set("migbotp", supportBotp);
                row.set("migdap", supportDap);
                row.set("migrecord", supportRecord);
                row.set("enableinvaliddata", supportEnable);
                row.set("disableinvaliddata", supportDisable);
                // Taken from the batched query; every object of an added row is expected to be in
                // that result.
                boolean supportOrgMig = migObjOtherAttr.getBoolean("supportorgmig");
                boolean supportPeriodMig = migObjOtherAttr.getBoolean("supportperiodmig");
                row.set("supportorgmig", supportOrgMig);
                row.set("supportperiodmig", supportPeriodMig);
                row.set("executetype", migObj.get("executetype"));
            }
        }
        // The model cache is refreshed before the view so the redrawn grid shows the rows.
        view.getModel().updateEntryCache(entryEntries);

        view.updateView("treeentryentity");
    }

    private static void buildScopeEntryByProject(IFormView view, DynamicObjectCollection projectEntries,
                                                 List<Object> migObjIdList) {
        // Old rows are removed so only the filtered project entries remain.
        view.getModel().deleteEntryData("treeentryentity");
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // j counts added rows, giving both the seq value (j + 1) and the row index for setEnable.
        int j = 0;
        for (int i = 0; i < projectEntries.size(); i++) {
            DynamicObject projectEntry = (DynamicObject) projectEntries.get(i);
            projectEntry.getDataEntityType().getProperties();
            DynamicObject migObj = projectEntry.getDynamicObject("migrateobject");
            // Entries without an object are skipped and consume no row.
            if (migObj != null) {
                Object migObjId = migObj.getPkValue();
                if (migObjIdList.contains(migObjId)) {
                    DynamicObject row = entryEntity.addNew();

                    // The saved entry id is kept so saving again updates the same project entries.
                    row.set("id", projectEntry.get("id"));
                    row.set("seq", j + 1);
                    row.set("migrateobject", migObj);
                    row.set("integrattype", projectEntry.get("integrattype"));
                    row.set("scheme", projectEntry.get("startscheme"));
                    row.set("belongschemes", projectEntry.get("belongschemes"));


                    // The stored flags are shown as is, and a false flag locks its cell just as in
                    // the scheme path.
                    boolean supportBotp = projectEntry.getBoolean("migbotp");
                    boolean supportDap = projectEntry.getBoolean("migdap");
                    boolean supportRecord = projectEntry.getBoolean("migrecord");
                    view.setEnable(supportBotp, j, "migbotp");
                    view.setEnable(supportDap, j, "migdap");
                    view.setEnable(supportRecord, j++, "migrecord");
                    row.set("migbotp", supportBotp);
                    row.set("migdap", supportDap);
                    row.set("migrecord", supportRecord);
                    row.set("sortnumdefault", projectEntry.get("sortnumdefault"));
                    row.set("sortnumexec", projectEntry.get("sortnumexec"));

                    row.set("disableinvaliddata",
                            projectEntry.get("disableinvaliddata"));
                    row.set("enableinvaliddata",
                            projectEntry.get("enableinvaliddata"));

                    boolean supportOrgMig = projectEntry.getBoolean("supportorgmig");
                    boolean supportPeriodMig = projectEntry.getBoolean("supportperiodmig");
                    row.set("supportorgmig", supportOrgMig);
                    row.set("supportperiodmig", supportPeriodMig);
                    row.set("executetype", projectEntry.get("executetype"));
                }
            }
        }
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
    }

    /**
     * Moves the selected object to sortNumExec by pushing every other object at or above that
     * number up by one. Example: A=1, B=2, C=3 with C moved to 2 gives A=1, B=3, and C keeps the
     * value it already has.
     */
    public static void updateProjectSequence(IFormView view, DynamicObjectCollection entryEntity, Object selectedObjId,
                                             int sortNumExec) {

        // Built from the cache so earlier edits to the order are the base for the shift.
        DynamicObjectCollection schemeEntries = buildMigObjFromMulScheme(view, true);
        Map<Object, Integer> migObjSortNumMap = new HashMap<>(8);
        for (DynamicObject entry : schemeEntries) {
            int currentSortNum = entry.getInt("sortnumexec");
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Ties move too, so all objects sharing the target number shift up together; the
            // selected object itself is never shifted.
            if (currentSortNum >= sortNumExec && !migObj.getPkValue().equals(selectedObjId)) {
                currentSortNum++;
                entry.set("sortnumexec", currentSortNum);
            }
            migObjSortNumMap.put(migObj.getPkValue(), currentSortNum);
        }
        // Sized here but filled only after the grid update below.
        int[] rows = new int[schemeEntries.size()];
        for (DynamicObject entry : entryEntity) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Grid rows whose object is not among the scheme entries keep their number.
            if (migObjSortNumMap.containsKey(migObj.getPkValue())) {
                entry.set("sortnumexec", migObjSortNumMap.get(migObj.getPkValue()));
            }
        }
        for (int i = 0; i < schemeEntries.size(); i++) {
            rows[i] = i;
        }
        // Every scheme entry index is recorded so the shifted numbers replace the cached order.
        MigrateUserGuideRelationHelper.recordChangeData(view, schemeEntries, rows, true);
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
    }

    /**
     * 根据所选迁移方案，设置主表数据
     *
     * @param view
     */
    public static void setProjectValue(IFormView view) {
        // The project id comes from the form's show parameter, set by whoever opened the guide.
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        String billFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(billFormId)) {
            return;
        }
        // The id must resolve to a record, since its fields are read without a null check.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, billFormId);
        // Marks the page as editing an existing project, so saveProject reloads and updates it
        // rather than creating a new one.
        view.getPageCache().put("existProject", String.valueOf(id));
        // 根据迁移方案的编码和名称链接到迁移向导上
        String name = project.getString("name");
        String number = project.getString("number");
        model.setValue("projectnumber", number);
        model.setValue("projectname", name);
        model.setValue("migrationmodel", project.get("migrationmodel"));
        model.setValue("dblink", project.get("dblink"));
        model.setValue("confirmxhbackup", project.get("confirmxhbackup"));
        model.setValue("confirmaccount", project.get("confirmaccount"));

        // Org ids are stored as comma-separated text in the tag field and turned back into ids for
        // the multi-select.
        String easOrgIds = project.getString("easorgrange_tag");
        model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));

        model.setValue("begindate", project.get("begindate"));
        model.setValue("migrateillustrate", project.get("migrateillustrate"));
        model.setValue("checktaskid", project.get("checktaskid"));
        model.setValue("exectaskid", project.get("exectaskid"));
        model.setValue("advancedset", project.get("advancedset"));
        model.setValue("orgscope", project.get("orgscope"));
        model.setValue("periodscope", project.get("periodscope"));
        // 标签
        FormUtil.setLabValue(view, "projectnumlab", number);
        FormUtil.setLabValue(view, "projectnamelab", name);
        // The project info area is shown once a project is loaded.
        view.setVisible(Boolean.TRUE, new String[]{"projectinfoap"});

        // The stored status drives which buttons and labels setProjectStatus shows.
        String status = project.getString("projectstatus");
        setProjectStatus(view, status);

        // The range step sets the scheme multi-select and scope grid first; the check, execution
        // and card steps then read the same loaded project.
        setMigrateRangeData(view, project);
        setMigrateCheckData(view, project);
        setMigrateExecData(view, project);
        buildCardEntryByProject(view, project);
    }

    /**
     * 复制迁移实施,设置主表数据
     *
     * @param view
     */
    public static void setCopyProjectValue(IFormView view) {
        // Copy mode starts from an existing project but does not mark the page as existing, so
        // saving creates a new project.
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        // Without a project id there is nothing to copy and the form keeps its defaults.
        if (id == null) {
            return;
        }

        // 根据迁移实施Id，查询该单据中的所有数据
        String billFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(billFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, billFormId);
        model.setValue("migrationmodel", project.get("migrationmodel"));
        // Only schemes still usable are carried over; see handleCopyMulScheme for the status and
        // enable test.
        handleCopyMulScheme(view, project);
        String easOrgIds = project.getString("easorgrange_tag");
        // 迁移范围挂载多选框
        model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));
        model.setValue("begindate", project.get("begindate"));
        model.setValue("orgscope", project.get("orgscope"));
        model.setValue("periodscope", project.get("periodscope"));
        model.setValue("advancedset", project.get("advancedset"));
        model.setValue("dblink", project.get("dblink"));
        // Grids are rebuilt from the copied schemes rather than copied from the old project, so
        // check results and execution state start fresh.
        handleEntries(view);
    }

    public static void handleEntries(IFormView view) {

        IDataModel model = view.getModel();
        // Building without the cache gives the schemes' default order, and the call also writes
        // belongSchemeCache, which buildScopeEntry reads next.
        DynamicObjectCollection schemeEntryColl = buildMigObjFromMulScheme(view, false);

        List<Object> migObjIdList = getMigObjIdList(schemeEntryColl);
        // 设置迁移范围界面表体
        buildScopeEntry(view, schemeEntryColl, migObjIdList, "dmw_migratescheme");
        // 更新缓存中的表体数据
        DynamicObjectCollection scopeEntries = model.getEntryEntity("treeentryentity");
        int[] rows = new int[scopeEntries.size()];
        for (int i = 0; i < scopeEntries.size(); i++) {
            rows[i] = i;
        }
        // Every row index is passed so every scope row is recorded.
        MigrateUserGuideRelationHelper.recordChangeData(view, scopeEntries, rows, false);

        // 迁移检查界面表体
        setMigCheckEntry(view, schemeEntryColl, "dmw_migratescheme", null);

        // 迁移检查参数界面表体
        setMigCheckParamEntry(view, schemeEntryColl, "dmw_migratescheme", null);

        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        String tableName = newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType()
                .getAlias();
        // A second batch of ids is allocated for the execution rows; on save, project scope
        // entries take their ids from these execution rows (see setMigrateEntryValue).
        Map<Long, Object> idMappingMap = getIdMappingMap(schemeEntryColl, tableName);
        // 将迁移范围表体数据同步至迁移执行界面
        setMigExecEntry(view, schemeEntryColl, idMappingMap, "dmw_migratescheme");
    }

    public static List<Object> getMigObjIdList(DynamicObjectCollection entryEntity) {
        // Order follows the entries, null objects are skipped and duplicates are kept.
        List<Object> migObjIdList = new ArrayList<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject migObj = ((DynamicObject) entryEntity.get(i)).getDynamicObject("migrateobject");
            if (migObj != null) {
                migObjIdList.add(migObj.getPkValue());
            }
        }
        return migObjIdList;
    }

    /**
     * 设置迁移检查界面表体
     *
     * @param view
     * @param entryColl
     */
    public static void setMigCheckEntry(IFormView view, DynamicObjectCollection entryColl, String type,
                                        DynamicObject project) {
        IDataModel model = view.getModel();

        // Old check rows are removed before the matching builder appends new ones.
        model.deleteEntryData("checktreeentryentity");

        DynamicObjectCollection guideCheckEntryColl = model.getEntryEntity(
                "checktreeentryentity");

        // Any type other than the two known ones leaves the check grid empty.
        if ("dmw_migratescheme".equals(type)) {
            buildCheckEntryByScheme(view, guideCheckEntryColl, entryColl);
        } else if ("dmw_migrateproject".equals(type)) {
            buildCheckEntryByProject(view, guideCheckEntryColl, entryColl, project);
        }
        view.getModel().updateEntryCache(guideCheckEntryColl);
        view.updateView("checktreeentryentity");
    }

    /**
     * 设置自定义参数界面表体
     *
     * @param view
     * @param entryColl
     */
    public static void setMigCheckParamEntry(IFormView view, DynamicObjectCollection entryColl, String type,
                                             DynamicObject project) {
        IDataModel model = view.getModel();

        // Filled by the builders with check item id mapped to its parameter names; cached below
        // and read back by checkParamData on save.
        Map<Long, Map<String, Object>> checkParamFields = new HashMap<>(16);

        model.deleteEntryData("checkparamentry");

        DynamicObjectCollection checkParamEntry = model.getEntryEntity(
                "checkparamentry");
        // Holds the parameter column keys in use; an empty result leaves column visibility
        // unchanged.
        Set<Object> useFields = new HashSet<>(16);
        if ("dmw_migratescheme".equals(type)) {
            useFields = buildParamEntryByScheme(view, checkParamEntry, entryColl, checkParamFields);
        } else if ("dmw_migrateproject".equals(type)) {
            useFields = buildParamEntryByProject(checkParamEntry, entryColl, project, checkParamFields);
        }
        if (CollectionUtils.isNotEmpty(useFields)) {
            String guideFormId = view.getModel().getDataEntityType().getName();
            // autoFields returns every parameter column known for this guide, including those of
            // the saved project.
            Map<String, String> autoFields = autoFields(guideFormId, getProjectId(view));
            //未使用的字段设置为不可见，再将使用的字段设置为可见
            Set<String> allFields = autoFields.keySet();
            // Every known column not in use is hidden first, then the used ones are made visible.
            for (String allField : allFields) {
                if (!useFields.contains(allField)) {
                    view.setVisible(Boolean.FALSE, new String[]{allField});
                }
            }
            view.setVisible(Boolean.TRUE, useFields.toArray(new String[0]));
        }
        //做一个影射，在整体保存的时候解析
        view.getPageCache().put("checkParamMapping", JSONObject.toJSONString(checkParamFields));
        // Per-row locking must follow the row build, since it reads the rows just created.
        dealFieldLock(view);
        view.getModel().updateEntryCache(checkParamEntry);
        view.updateView("checkparamentry");
    }

    public static void dealFieldLock(IFormView view) {
        IDataModel model = view.getModel();
        String name = model.getDataEntity().getDataEntityType().getName();
        // All parameter columns are listed so each row can lock every column it does not use.
        Map<String, String> autoFields = autoFields(name, getProjectId(view));
        DynamicObjectCollection entryEntity = model.getEntryEntity("checkparamentry");
        // Every parameter row must hold a check item; its id drives the lookup below.
        List<Object> checkItemIds = entryEntity.stream().map(n -> n.getDynamicObject("checkitemvar")
                .getPkValue()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(checkItemIds)) {
            QFilter qFilter = new QFilter("id", "in", checkItemIds);
            String formId = getCheckItemFormIdByUserGuide(view);
            // The result is grouped by check item id, one element per parameter entry of that
            // item.
            Map<Object, List<DynamicObject>> checkItemMap =
                    QueryServiceHelperUtils.queryAsMapById(formId, "id,number,name,paramentry,paramentry.varsign,paramentry.varsign.number", qFilter.toArray());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                Set<String> checkFields = new HashSet<>(16);
                DynamicObject checkItemVar = entry.getDynamicObject("checkitemvar");
                List<DynamicObject> checkItemDb = checkItemMap.get(checkItemVar.getPkValue());
                for (DynamicObject paramEntry : checkItemDb) {
                    long varSignId = paramEntry.getLong("paramentry.varsign");
                    // A zero variable id marks an item row with no parameter, which adds no
                    // column.
                    if (varSignId != 0L) {
                        String number = paramEntry.getString("paramentry.varsign.number");
                        String key = "imscdmw_" + number;
                        checkFields.add(key);
                    }
                }
                // In each row only its own item's parameter columns are editable. Example: an item
                // with parameters P1 and P2 enables imscdmw_P1 and imscdmw_P2 and disables every
                // other column in that row.
                for (String field : autoFields.keySet()) {
                    if (!checkFields.contains(field)) {
                        view.setEnable(Boolean.FALSE, i, new String[]{field});
                    } else {
                        view.setEnable(Boolean.TRUE, i, new String[]{field});
                    }
                }
            }
            view.updateView("checkparamentry");
        }
    }


    public static void buildCheckEntryByScheme(IFormView view, DynamicObjectCollection guideCheckEntryColl,
                                               DynamicObjectCollection schemeEntryColl) {
        // Only entries that reference an object take part in choosing check items.
        List<DynamicObject> hasMigObjs = schemeEntryColl.stream()
                .filter(n -> n.getDynamicObject("migrateobject") != null)
                .map(n -> n.getDynamicObject("migrateobject"))
                .collect(Collectors.toList());
        // Check items come back already ordered by the objects' execution numbers (see
        // sortCheckItem).
        List<Map<String, Object>> checkItemDataList = buildCheckItem(hasMigObjs, view);
        if (CollectionUtils.isEmpty(checkItemDataList)) {
            return;
        }
        for (int i = 0; i < checkItemDataList.size(); i++) {
            DynamicObject row = guideCheckEntryColl.addNew();

            // seq equals the row position, so check rows are numbered without gaps.
            row.set("seq", i + 1);
            Map<String, Object> checkItemData = checkItemDataList.get(i);
            // The detail link starts disabled because a new row has no check result yet.
            view.setEnable(false, i, new String[]{"checkdetail_show"});
            // isrequired is cast to a primitive boolean, so every returned item must carry a value
            // there.
            boolean mustCheck = (boolean) checkItemData.get("mustcheck");
            row.set("mustcheck", mustCheck);
            // The display column holds a key, "must" or "notmust", rather than a label.
            String must = mustCheck ? "must" : "notmust";
            row.set("mustcheck_show", must);
            List<DynamicObject> mulMigrateObjs = (List<DynamicObject>) checkItemData.get("migrateobjectcheck");
            DynamicObjectCollection rowObjs = row.getDynamicObjectCollection("mulmigrateobjectcheck");
            if (mulMigrateObjs != null) {
                for (DynamicObject obj : mulMigrateObjs) {
                    // Each selected object is added as a multi-select row holding only its id.
                    DynamicObject temp = new DynamicObject(rowObjs.getDynamicObjectType());
                    temp.set("fbasedataid_id", obj.getPkValue());
                    rowObjs.add(temp);
                }
            }
            row.set("checkitem", checkItemData.get("checkitem"));
            // New rows start in status "A", which setMigCountData counts as waiting.
            row.set("checkstatus", "A");
        }
    }

    public static Set<Object> buildParamEntryByScheme(IFormView view, DynamicObjectCollection guideCheckEntryColl,
                                                       DynamicObjectCollection schemeEntryColl, Map<Long, Map<String, Object>> checkParamFields) {
        List<DynamicObject> hasMigObjs = schemeEntryColl.stream()
                .filter(n -> n.getDynamicObject("migrateobject") != null)
                .map(n -> n.getDynamicObject("migrateobject"))
                .collect(Collectors.toList());
        // The same item list as the check grid is used, so both grids follow the same order.
        List<Map<String, Object>> checkItemDataList = buildCheckItem(hasMigObjs, view);
        if (CollectionUtils.isEmpty(checkItemDataList)) {
            return Collections.emptySet();
        }
        String guideFormId = view.getModel().getDataEntityType().getName();
        // All parameter columns are listed because every row must set each column, either to a
        // default or to a dash.
        Map<String, String> autoFields = autoFields(guideFormId, getProjectId(view));
        Set<Object> useFields = new HashSet<>(16);
        // seq counts only rows added, since items without parameters are skipped.
        int seq = 1;
        for (int i = 0; i < checkItemDataList.size(); i++) {

            Map<String, Object> checkItemData = checkItemDataList.get(i);
            DynamicObject checkItem = (DynamicObject) checkItemData.get("checkitem");
            DynamicObjectCollection paramEntry = checkItem.getDynamicObjectCollection("paramentry");
            // Check items without parameters get no row in this grid.
            if (CollectionUtils.isEmpty(paramEntry)) {
                continue;
            }
            DynamicObject row = guideCheckEntryColl.addNew();

            row.set("seq", seq);
            row.set("checkitemvar", checkItem);
            List<DynamicObject> mulMigrateObjs = (List<DynamicObject>) checkItemData.get("migrateobjectcheck");
            DynamicObjectCollection rowObjs = row.getDynamicObjectCollection("mulmigrateobjectvar");
            if (mulMigrateObjs != null) {
                for (DynamicObject obj : mulMigrateObjs) {
                    DynamicObject temp = new DynamicObject(rowObjs.getDynamicObjectType());
                    temp.set("fbasedataid_id", obj.getPkValue());
                    rowObjs.add(temp);
                }
            }
            row.set("checkstatusvar", "A");
            // map holds column key to default value; fieldMessages holds the bare parameter number
            // to its display name.
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> fieldMessages = new HashMap<>(16);
            for (DynamicObject entry : paramEntry) {
                String key = entry.getString("varsign.number");
                String name = entry.getString("varsign.name");
                String defaultValue = entry.getString("defaultvalue");
                map.put("imscdmw_" + key, defaultValue);

                fieldMessages.put(key, name);
                // The used columns accumulate across all rows, so a column used by any item
                // becomes visible.
                useFields.add("imscdmw_" + key);
            }
            //把检查项的字段信息保存一下，用以数据校验
            checkParamFields.put((Long) (checkItem.getPkValue()), fieldMessages);
            // Own parameters get their defaults and every other column shows "-". Example: an item
            // with only P1 default "10" sets imscdmw_P1 to "10" and the rest to "-".
            for (String field : autoFields.keySet()) {
                if (map.containsKey(field)) {
                    Object defaultValue = map.get(field);
                    row.set(field, defaultValue);
                } else {
                    row.set(field, "-");
                }
            }
            seq++;
        }
        return useFields;
    }

    public static void buildCheckEntryByProject(IFormView view, DynamicObjectCollection entryEntity,
                                                DynamicObjectCollection projectCheckEntryColl, DynamicObject project) {

        // The project's scope objects limit which of a check item's multiple objects are listed.
        DynamicObjectCollection scopeEntryEntity = project.getDynamicObjectCollection("treeentryentity");
        List<Long> hasMigObjIdList = scopeEntryEntity.stream()
                .filter(n -> n.getDynamicObject("migrateobject") != null)
                .map(n -> n.getDynamicObject("migrateobject").getLong("id"))
                .collect(Collectors.toList());
        for (int i = 0; i < (projectCheckEntryColl).size(); i++) {
            DynamicObject entry = (DynamicObject) projectCheckEntryColl.get(i);
            DynamicObject row = entryEntity.addNew();

            // The stored entry id is kept so re-saving updates the same check entry.
            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);

            DynamicObject checkItem = entry.getDynamicObject("checkitem");
            row.set("checkitem", checkItem);
            if (checkItem != null) {
                // mustcheck is read from the current check item, not from the stored entry.
                boolean mustCheck = checkItem.getBoolean("isrequired");
                row.set("repairids", entry.get("repairids"));
                row.set("mustcheck", mustCheck);
                String must = mustCheck ? "must" : "notmust";
                row.set("mustcheck_show", must);
                DynamicObjectCollection mulCheckObj = checkItem.getDynamicObjectCollection("mulmigrationobject");
                DynamicObjectCollection checkMigrateObj = row.getDynamicObjectCollection("mulmigrateobjectcheck");
                //多选框迁移对象有数据以多选框为准，否则以单选为准
                if (mulCheckObj == null || mulCheckObj.isEmpty()) {
                    DynamicObject obj = checkItem.getDynamicObject("migrationobject");
                    Object objId = obj != null ? obj.getPkValue() : 0L;
                    DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", objId);
                    tempSchemes.set("fbasedataid", obj);
                    checkMigrateObj.add(tempSchemes);

                } else {
                    for (DynamicObject mulCheck : mulCheckObj) {
                        DynamicObject checkObj = mulCheck.getDynamicObject("fbasedataid");
                        // From the multi-object list only objects inside the project scope are
                        // listed.
                        if (checkObj != null && hasMigObjIdList.contains(checkObj.getLong("id"))) {
                            DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                            tempSchemes.set("fbasedataid_id", checkObj.getPkValue());
                            tempSchemes.set("fbasedataid", checkObj);
                            checkMigrateObj.add(tempSchemes);
                        }
                    }
                }

                // Every stored entry must have a check status, as it is compared without a null
                // check.
                String checkStatus = entry.getString("checkstatus");

                // Repair details and the repair link are filled in only for rows in status "C".
                if (checkStatus.equals("C")) {
                    buildRepairillust(view, checkItem, entry, row, i);
                    // buildRepairillust has just stored issupportrepair on the row, so it is read
                    // back here.
                    boolean supportOneClick = row.getBoolean("issupportrepair");
                    //设置修复列
                    if (supportOneClick) {
                        row.set("repaircolumn_show", ResManager.loadKDString("一键修复",
                                "MigrateUserGuideProjectHelper_2", "imsc-dmw-platform"));
                        row.set("repaircolumn", "oneKeyRepair");
                    } else {
                        String repairPage = (String) row.get("repairpage");
                        String repairType = (String) row.get("checkrepairtype");
                        // && binds before ||, so a manual repair link appears for type "B", or for
                        // type "A" when a repair page is set. Example: type "A" with no page shows
                        // no link.
                        if ("B".equals(repairType) || "A".equals(repairType) && StringUtil.isNotEmpty(repairPage)) {
                            row.set("repaircolumn_show", ResManager.loadKDString("手工修复",
                                    "MigrateUserGuideProjectHelper_3", "imsc-dmw-platform"));
                            row.set("repaircolumn", "handleRepair");
                        }

                    }
                }
            }

            // repairstatus must be non-null; any non-empty status adds a view link to the repair
            // log.
            String repairStatus = (String) entry.get("repairstatus");
            row.set("repairstatus", repairStatus);

            if (!repairStatus.isEmpty()) {
                row.set("repairlog_show", (ResManager.loadKDString("查看",
                        "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform")));
            }

            row.set("checkstatus", entry.get("checkstatus"));
            row.set("checkdetail", entry.get("checkdetail"));
            row.set("checkdetail_show", entry.get("checkdetail_tag"));
            // The detail link is enabled only when the stored detail tag holds text.
            view.setEnable(!StringUtil.isEmpty(entry.get("checkdetail_tag")), i,
                    new String[]{"checkdetail_show"});
            row.set("checkdetail_tag", entry.get("checkdetail_tag"));
        }
    }

    public static void buildCardEntryByScheme(IFormView view){
        IDataModel model = view.getModel();
        model.deleteEntryData("cardentryentity");
        // Rows come ordered by the adjustment's showseq, so rows of one adjustment are expected
        // next to each other.
        DynamicObjectCollection migObjects = getCardEntryMigObjects(view);
        DynamicObjectCollection cardEntries = model.getEntryEntity("cardentryentity");
        int index = 0;
        int seqCounter = 0;
        // Each outer pass starts one card row from the current query row, then the inner loop
        // gathers further pages of the same adjustment.
        while (index < migObjects.size()) {
            DynamicObject migObj = migObjects.get(index);
            long currentConfigId = migObj.getLong("entryentity.configadjustid.id");
            DynamicObject row = cardEntries.addNew();
            seqCounter++;
            row.set("seq", seqCounter);
            row.set("adjustcheckbox", Boolean.FALSE);
            row.set("configadjustname", migObj.getString("entryentity.configadjustid.name"));
            row.set("generalcontent", migObj.getString("entryentity.configadjustid.description"));
            row.set("reltips1", migObj.getString("entryentity.reltips"));
            row.set("relpageid1", migObj.get("entryentity.relpageid.number"));
            row.set("relpagetype1", migObj.get("entryentity.relpageid.modeltype"));
            row.set("relpagename1", migObj.get("entryentity.relpageid.name"));
            // Slot 1 is filled from the first row, so further pages start at slot 2.
            int offset = 2;
            index++;
            String lastRelPageId = migObj.getString("entryentity.relpageid.number");
            // When all 12 slots are used, the loop exits still inside the same adjustment and the
            // next outer pass opens another card for it. Example: 14 distinct pages give one card
            // with 12 and one with 2.
            while (index < migObjects.size() && offset <= tipMax) {
                DynamicObject nextObj = migObjects.get(index);
                long nextConfigID = nextObj.getLong("entryentity.configadjustid.id");
                // A different adjustment id ends this card without consuming the row, so it starts
                // the next card.
                if (currentConfigId != nextConfigID) {
                    break;
                }
                String currentPageId = nextObj.getString("entryentity.relpageid.number");
                // Only a page equal to the previous kept page is skipped; a page that reappears
                // after a different one is kept again.
                if (Objects.equals(lastRelPageId, currentPageId)) {
                    index++;
                    continue;
                }
                lastRelPageId = currentPageId;
                String relTips = nextObj.getString("entryentity.reltips");
                if (!StringUtil.isEmpty(relTips)) {
                    // Non-empty tips in slots 2 and up get three trailing spaces; the first slot
                    // is stored as read.
                    row.set("reltips" + offset, relTips + "   ");
                } else {
                    row.set("reltips" + offset, relTips);
                }
                row.set("relpageid" + offset, currentPageId);
                row.set("relpagetype" + offset,nextObj.get("entryentity.relpageid.modeltype"));
                row.set("relpagename" + offset, nextObj.get("entryentity.relpageid.name"));
                offset++;
                index++;
            }
        }
        // The model cache is refreshed before the view so the redrawn card grid shows the new
        // rows.
        view.getModel().updateEntryCache(cardEntries);
        view.updateView("cardentryentity");
    }

    public static void buildCardEntryByProject(IFormView view, DynamicObject project) {
        IDataModel model = view.getModel();
        // The completion checkbox is restored from the project before the cards.
        model.setValue("completecheckbox", project.get("completecheckbox"));
        DynamicObjectCollection cardEntriesProject = project.getDynamicObjectCollection("cardentryentity");
        // Rows are appended without clearing first, so this expects the card grid to be empty.
        DynamicObjectCollection cardEntries = model.getEntryEntity("cardentryentity");
        if (cardEntriesProject == null) {
            return;
        }
        for (int i = 0; i < cardEntriesProject.size(); i++) {
            DynamicObject cardEntry = (DynamicObject) cardEntriesProject.get(i);
            DynamicObject row = cardEntries.addNew();
            row.set("seq", i + 1);
            row.set("adjustcheckbox", cardEntry.get("adjustcheckbox"));
            row.set("configadjustname", cardEntry.getString("configadjustname"));
            row.set("generalcontent", cardEntry.getString("generalcontent"));
            // All 12 slots are copied, and non-empty tips get three trailing spaces as in the
            // scheme builder.
            for (int j = 1; j <= tipMax; j++) {
                String relTips = cardEntry.getString("reltips" + j);
                if (!StringUtil.isEmpty(relTips)) {
                    row.set("reltips" + j, relTips + "   ");
                } else {
                    row.set("reltips" + j, relTips);
                }
                row.set("relpageid" + j, cardEntry.get("relpageid" + j));
                row.set("relpagetype" + j, cardEntry.get("relpagetype" + j));
                row.set("relpagename" + j, cardEntry.get("relpagename" + j));
            }
        }
    }

    /**
     * 获取迁移提示的业务数据
     *
     * @param view
     * @return
     */
    public static DynamicObjectCollection getCardEntryMigObjects(IFormView view) {
        IDataModel model = view.getModel();
        Object[] schemeIdArray = MigrateUserGuideProjectHelper.getMulMigSchemeIds(view);
        // The same scope selection as the tree decides which objects' hints are shown.
        Set<Long> migObjIdSet = MigrateUserGuideProjectHelper.getMigObjIds(view, schemeIdArray);
        String objFormId = MigrateUserGuideProjectHelper.getObjectFormIdByUserGuide(view);
        String migrateModel = (String) model.getValue("migrationmodel");
        String selectFields = "id,number,name,"
                + "entryentity.issupportinit_e,"
                + "entryentity.issupportall_e,"
                + "entryentity.configadjustid.id,"
                + "entryentity.reltips,"
                + "entryentity.relpageid.number,"
                + "entryentity.relpageid.modeltype,"
                + "entryentity.relpageid.name,"
                + "entryentity.configadjustid.name,"
                + "entryentity.configadjustid.showseq,"
                + "entryentity.configadjustid.description";
        QFilter qFilter = new QFilter("id", "in", migObjIdSet);
        // Model "A" keeps hint rows flagged for initialisation; any other model keeps rows flagged
        // for the "all" mode.
        if ("A".equals(migrateModel)) {
            qFilter.and("entryentity.issupportinit_e", "=", "1");
        } else {
            qFilter.and("entryentity.issupportall_e", "=", "1");
        }
        // Ordering by the adjustment's showseq groups rows of one adjustment, which
        // buildCardEntryByScheme relies on.
        return QueryServiceHelperUtils.query(objFormId, selectFields,qFilter.toArray(),"entryentity.configadjustid.showseq",-1);
    }
    public static void buildRepairillust(IFormView view, DynamicObject checkItem, DynamicObject entry, DynamicObject row,
                                         int rowIndex) {
        DynamicObjectCollection itemEntryEntity = checkItem.getDynamicObjectCollection("entryentity");
        // The enable state of the repair columns is set from the item's repair ways before a way
        // is chosen.
        setRepairTypeEnable(view, itemEntryEntity, rowIndex);
        // The stored check entry is used as the source unless the rule below picks one of the
        // item's ways.
        DynamicObject rightEntry = entry;
        //筛选使用哪条数据
        if (CollectionUtils.isNotEmpty(itemEntryEntity) && StringUtil.isEmpty(entry.getString("checkrepairtype"))) {
            // Fallback when neither a default way nor a matching row index is found.
            rightEntry = itemEntryEntity.get(0);
            //筛选的标识
            String entyrMarkStr = "";
            // The stored check result is JSON; its paramMap may carry checkEntryMark naming the
            // row index of the way that applies.
            CheckItemLog checkItemLog = JSON.parseObject(entry.getString("checkresultresponse_tag"), CheckItemLog.class);
            //解析结果可能为空，校验一下
            if (!CommonUtils.isNull(checkItemLog)) {
                Map<String, Object> paramMap = checkItemLog.getParamMap();
                if (!CommonUtils.isNull(paramMap)) {
                    Object entryMark = paramMap.get("checkEntryMark");
                    if (!CommonUtils.isNull(entryMark)) {
                        entyrMarkStr = entryMark.toString();
                    }
                }
            }
            // The first way flagged default always wins; otherwise the last way whose rowindex
            // equals the mark is used. Example: ways r1, r2, r3 with mark "2" and none default
            // pick r2; if r3 were default, r3.
            for (DynamicObject itemEntry : itemEntryEntity) {
                // Starts true, so if reading rowindex throws, that way still counts as a match.
                boolean isIdMatch = true;
                try {
                    isIdMatch = entyrMarkStr.equals(itemEntry.getString("rowindex"));
                } catch (Exception e) {
                    logger.error(e);
                }
                boolean isDefaultRepair = itemEntry.getBoolean("isdefaultrepair");
                if (isDefaultRepair) {
                    rightEntry = itemEntry;
                    break;
                }
                if (isIdMatch) {
                    rightEntry = itemEntry;
                }
            }
        }
        String community = rightEntry.getString("community");
        // The community link text is set only when community content exists.
        String communityShow = StringUtils.isNotEmpty(community) ? ResManager.loadKDString("查看",
                "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform") : "";
        // The project's own check entry keeps the way id the caller copied from it.
        if (rightEntry != entry) {
            row.set("repairids", String.valueOf(rightEntry.getPkValue()));
        }
        row.set("community", community);
        row.set("community_show", communityShow);
        row.set("repairpage", rightEntry.getString("repairpage"));
        // The flag is copied as text, and buildCheckEntryByProject reads it back with getBoolean.
        row.set("issupportrepair", rightEntry.getString("issupportrepair"));
        row.set("checkrepairtype", rightEntry.getString("checkrepairtype"));
        row.set("repairillust", rightEntry.getString("repairillust"));

    }

    public static void setRepairTypeEnable(IFormView view, DynamicObjectCollection itemEntryEntity, int rowIndex) {
        // With no repair ways both the type and the illustration columns are locked.
        if (itemEntryEntity == null || itemEntryEntity.isEmpty()) {
            view.setEnable(false, rowIndex, "checkrepairtype");
            view.setEnable(false, rowIndex, "repairillust");
        } else {
            // One way leaves nothing to choose, so the type is locked while the illustration stays
            // as it is.
            if (itemEntryEntity.size() == 1) {
                view.setEnable(false, rowIndex, "checkrepairtype");
            } else {
                // The type stays editable only when the ways offer at least two distinct types.
                // Example: three ways all of type "A" lock the column; types "A" and "B" unlock
                // it.
                Set<String> repairType = new HashSet<>(itemEntryEntity.size());
                for (DynamicObject itemEntry : itemEntryEntity) {
                    repairType.add(itemEntry.getString("checkrepairtype"));
                }
                if (repairType.size() == 1) {
                    view.setEnable(false, rowIndex, "checkrepairtype");
                } else {
                    view.setEnable(true, rowIndex, "checkrepairtype");
                }
            }
        }
    }

    public static Set<Object> buildParamEntryByProject(DynamicObjectCollection entryEntity,
                                                       DynamicObjectCollection projectCheckEntryColl, DynamicObject project, Map<Long, Map<String, Object>> checkParamFields) {
        // The project's scope objects limit which objects are listed per parameter row.
        DynamicObjectCollection scopeEntryEntity = project.getDynamicObjectCollection("treeentryentity");
        List<Long> hasMigObjIdList = scopeEntryEntity.stream()
                .filter(n -> n.getDynamicObject("migrateobject") != null)
                .map(n -> n.getDynamicObject("migrateobject").getLong("id"))
                .collect(Collectors.toList());
        Set<Object> useFields = new HashSet<>(16);
        for (int i = 0; i < projectCheckEntryColl.size(); i++) {
            DynamicObject entry = (DynamicObject) projectCheckEntryColl.get(i);
            // One row is added per stored entry, even when its check item is missing.
            DynamicObject row = entryEntity.addNew();

            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);

            DynamicObject checkItem = entry.getDynamicObject("checkitemvar");
            row.set("checkitemvar", checkItem);
            if (checkItem != null) {
                DynamicObjectCollection mulCheckObj = checkItem.getDynamicObjectCollection("mulmigrationobject");
                DynamicObjectCollection checkMigrateObj = row.getDynamicObjectCollection("mulmigrateobjectvar");

                // Only objects inside the project scope are listed.
                for (DynamicObject mulCheck : mulCheckObj) {
                    DynamicObject checkObj = mulCheck.getDynamicObject("fbasedataid");
                    if (checkObj != null && hasMigObjIdList.contains(checkObj.getLong("id"))) {
                        DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                        tempSchemes.set("fbasedataid_id", checkObj.getPkValue());
                        tempSchemes.set("fbasedataid", checkObj);
                        checkMigrateObj.add(tempSchemes);
                    }
                }
                row.set("checkstatusvar", entry.get("checkstatusvar"));
                // autoparam_tag is JSON written by checkParamData: column key to value, plus
                // "autoFieldMessage" holding column key to display name.
                String paramTag = entry.getString("autoparam_tag");
                if (StringUtil.isNotEmpty(paramTag)) {
                    Map<String, Object> paramMap = (Map<String, Object>) JSONObject.parseObject(paramTag, Map.class);
                    for (Map.Entry<String, Object> map : paramMap.entrySet()) {
                        Map<String, Object> fieldMessages = new HashMap<>(16);
                        if ("autoFieldMessage".equals(map.getKey())) {
                            Map<String, Object> fieldMaps = (Map<String, Object>) map.getValue();
                            for (Map.Entry<String, Object> fieldMap : fieldMaps.entrySet()) {
                                // The column prefix is stripped so the stored names take the same
                                // number-to-name shape as the scheme builder uses.
                                String substring = fieldMap.getKey().substring("imscdmw_".length());
                                fieldMessages.put(substring, fieldMap.getValue());
                            }
                            //把自定义检查项的字段保存下来
                            checkParamFields.put((Long) (checkItem.getPkValue()), fieldMessages);
                        } else {
                            // Every other key is a parameter column; its stored value is set on
                            // the row and the column counts as in use.
                            row.set(map.getKey(), map.getValue());
                            useFields.add(map.getKey());
                        }
                    }
                }

            }
        }
        return useFields;
    }


    public static List<Map<String, Object>> buildCheckItem(List<DynamicObject> hasMigObjs, IFormView view) {
        // No objects means no check items, and callers then build no rows.
        if (CollectionUtils.isEmpty(hasMigObjs)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Object> migObjIdList = hasMigObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Combines the enable filter, a match on any scope object, an alternative for items with
        // no object, and enable = 1; how the and/or parts group follows QFilter's chaining.
        QFilter qfilter = QFilterUtils.getEnableQFilter().and("mulmigrationobject.fbasedataid.id", "in", migObjIdList)
                .or(QFilter.isNull("mulmigrationobject.fbasedataid.id"))
                .and("enable", "=", "1");
        String selectors = "id,number,migrationobject,mulmigrationobject,isrequired,plugin,issupportall,issupportinit," +
                "entryentity,entryentity.isdefaultrepair,entryentity.checkrepairtype,entryentity.repairillust,entryentity.issupportrepair,entryentity.repairmethod,entryentity.repairplugin,entryentity.repairmicro,entryentity.repairpage,entryentity.community,paramentry.varsign,paramentry.defaultvalue";
        // Loaded in id order, which sortCheckItem keeps among items of equal rank.
        DynamicObject[] tempLoad = BusinessDataServiceHelper.load(getCheckItemFormIdByUserGuide(view), selectors, qfilter.toArray(), "id");
        //这里对tempLoad按照checkItem首个所属的节点顺序进行排序
        DynamicObject[] load = sortCheckItem(view, tempLoad, migObjIdList);
        for (DynamicObject check : load) {
            Map<String, Object> map = new HashMap<>(16);
            DynamicObjectCollection mulMigrateObj = check.getDynamicObjectCollection("mulmigrationobject");
            // Items without a multi-object list fall back to their single object, listed even if
            // outside the scope.
            if (mulMigrateObj == null || mulMigrateObj.isEmpty()) {
                DynamicObject migObj = check.getDynamicObject("migrationobject");
                if (migObj != null) {
                    map.put("migrateobjectcheck", Collections.singletonList(migObj));
                }
            } else {
                List<DynamicObject> migObjList = new ArrayList<>(mulMigrateObj.size());
                for (int i = 0; i < mulMigrateObj.size(); i++) {
                    DynamicObject migObj = mulMigrateObj.get(i).getDynamicObject("fbasedataid");
                    // From a multi-object list only scope objects are kept; an item whose objects
                    // are all outside the scope keeps an empty list but still yields a row.
                    if (migObjIdList.contains(migObj.getPkValue())) {
                        migObjList.add(migObj);
                    }
                }
                map.put("migrateobjectcheck", migObjList);
            }
            map.put("checkitem", check);
            // The raw isrequired value is passed on; the check builder casts it to boolean.
            map.put("mustcheck", check.get("isrequired"));
            list.add(map);
        }

        return list;
    }

    private static DynamicObject[] sortCheckItem(IFormView view, DynamicObject[] checkItemArray, List<Object> migObjIdList) {
        // Insertion order is kept, so after the stable sort below items of equal rank stay in load
        // order.
        LinkedHashMap<DynamicObject, Integer> linkedMap = new LinkedHashMap<>(checkItemArray.length);

        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        // An absent cache or the text "null" gives an empty map instead of parsing.
        Map<Object, Map<String, String>> objectMapMap = !CommonUtils.isNull(objectMapMapStr) && !"null".equals(objectMapMapStr) ?
                JSON.parseObject(objectMapMapStr, Map.class) : new HashMap<>(8);
        // When the parsed map counts as null for CommonUtils.isNull, the items are returned in
        // load order unchanged.
        if (CommonUtils.isNull(objectMapMap)) {
            return checkItemArray;
        }

        for (DynamicObject checkItem : checkItemArray) {
            DynamicObjectCollection mulObject = checkItem.getDynamicObjectCollection("mulmigrationobject");
            // Items with no scope object keep rank 0 and therefore sort before all others.
            int defaultSort = 0;
            if (mulObject != null) {
                for (DynamicObject obj : mulObject) {
                    Long tempId = obj.getLong("fbasedataid_id");
                    // The first scope object in the item's own list decides its rank, not the
                    // earliest one in execution order.
                    if (migObjIdList.contains(tempId)) {
                        DynamicObject migObj = obj.getDynamicObject("fbasedataid");
                        Map<String, String> tempMap = objectMapMap.get(migObj.getPkValue());
                        // The cache must hold an entry with an integer execution number for every
                        // scope object referenced here.
                        String tempNum = tempMap.get("sortnumexec");
                        defaultSort = Integer.parseInt(tempNum);
                        break;
                    }
                }
            }
            linkedMap.put(checkItem, defaultSort);
        }

        List<Map.Entry<DynamicObject, Integer>> entryList = new ArrayList<>(linkedMap.entrySet());
        // Example: item X ranked 3, item Y ranked 1, item Z without an object gives the order Z,
        // Y, X.
        entryList.sort(Map.Entry.comparingByValue());
        DynamicObject[] sortedArray = new DynamicObject[checkItemArray.length];
        for (int i = 0; i < entryList.size(); i++) {
            sortedArray[i] = entryList.get(i).getKey();
        }
        return sortedArray;
    }

    /**
     * 迁移执行界面表体的数据
     *
     * @param view
     * @param entryColl
     * @param idMappingMap
     * @param type
     */
    public static void setMigExecEntry(IFormView view, DynamicObjectCollection entryColl,
                                       Map<Long, Object> idMappingMap, String type) {
        IDataModel model = view.getModel();
        // A null source leaves the existing execution grid untouched rather than clearing it.
        if (CommonUtils.isNull(entryColl)) {
            return;
        }
        model.deleteEntryData("migtreeentryentity");

        DynamicObjectCollection guideExeEntryColl = model.getEntryEntity(
                "migtreeentryentity");
        switch (type) {
            case "dmw_migratescheme":
                setMigExecEntryByScheme(view, entryColl, guideExeEntryColl, idMappingMap);
                break;
            case "dmw_migrateproject":
                // Project rows keep their stored ids, so no id mapping is needed and callers pass
                // null.
                setMigExecEntryByProject(entryColl, guideExeEntryColl);
                break;
            default:

                break;
        }
        view.getModel().updateEntryCache(guideExeEntryColl);
        view.updateView("migtreeentryentity");
    }

    private static void setMigExecEntryByScheme(IFormView view, DynamicObjectCollection schemeEntryColl,
                                                DynamicObjectCollection guideExeEntryColl, Map<Long, Object> idMappingMap) {
        IDataModel model = view.getModel();
        String guideFormId = view.getModel().getDataEntityType().getName();
        // Suffix appended to the object name for the extra row that enables invalid data.
        String tempName = ResManager.loadKDString("失效数据启用",
                "MigrateUserGuideRelationHelper_7", "imsc-dmw-platform");

        // Extra object attributes are fetched in one query keyed by object id.
        Map<Long, DynamicObject> migObjMap = getEntryMigObjMap(schemeEntryColl,
                getMigObjFormIdByUserGuide(guideFormId), "migrateobject_id");
        int i = 0;
        // j is the seq value; each entry uses one number and an extra row one more. Example: j = 1
        // with an extra row gives the extra row 1 and the main row 2, and the next entry starts at
        // 3.
        int j = 1;
        while (i < schemeEntryColl.size()) {
            DynamicObject entry = (DynamicObject) schemeEntryColl.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                DynamicObject migObjOtherAttr = migObjMap.get(migObj.getLong("id"));
                // The main row is added before the extra row, so in the grid the extra row follows
                // its main row while carrying the smaller seq.
                DynamicObject row = guideExeEntryColl.addNew();
                //支持启用无效数据且执行类型为"1"时，额外增加一条失效数据启用的执行数据
                if (Boolean.parseBoolean(MigrateUserGuideRelationHelper
                        .getModifyRecord(view, migObj, "enableinvaliddata"))
                        && "1".equals(migObj.getString("executetype"))) {
                    DynamicObject enableRow = guideExeEntryColl.addNew();
                    // The extra row gets a new global id and no object of its own; parentmigobj
                    // links it to the object.
                    enableRow.set("id", DB.genGlobalLongId());
                    enableRow.set("seq", j++);
                    enableRow.set("parentmigobj", migObj);
                    enableRow.set("migrateobjname", migObj.get("name") + tempName);
                    enableRow.set("migratestatus", "A");
                    enableRow.set("schemetype", "isc_service_flow");
                    enableRow.set("invalidatastatus", "1");
                    enableRow.set(String.join("_", "startscheme", "id"),
                            DmwMigrateuserguide.ENABLE_SCHEME_ID);
                    enableRow.set("migrateexecutetype", "1");
                }

                // The id generated for this scheme entry is used, so execution rows are new rows.
                row.set("id", idMappingMap.get(entry.getLong("id")));
                row.set("seq", j);
                row.set("migrateobjectexec", migObj);

                row.set("migrateobjname", migObj.getString("name"));
                row.set("migratestatus", "A");
                // Model "B" selects the "all" type and scheme fields, any other value the
                // initialisation ones.
                String migrateModel = (String) model.getValue("migrationmodel");
                if ("B".equals(migrateModel)) {
                    row.set("schemetype", migObj.getString("allintegrattype"));
                    row.set(String.join("_", "startscheme", "id"),
                            migObj.get("allschemeid"));
                } else {
                    row.set("schemetype", migObj.getString("initintegrattype"));
                    row.set(String.join("_", "startscheme", "id"),
                            migObj.get("initschemeid"));
                }

                String executeType = migObj.getString("executetype");
                row.set("migrateexecutetype", executeType);
                // For execution type "2" the detail column shows the object's illustration text.
                if ("2".equals(executeType)) {
                    row.set("migratedeatil", migObjOtherAttr.get("illustrate"));
                }
                row.set("migratemanualpage", migObj.get("manualpage"));
                row.set("migratemanualpageparam", migObj.get("manualpageparam"));
                row.set("migratecommunity", migObj.get("community"));
                row.set("supportperiodmigexe", migObjOtherAttr.get("supportperiodmig"));
                row.set("supportorgmigexe", migObjOtherAttr.get("supportorgmig"));
                // Data page number, type and name come from the batched query, not from the
                // entry's object.
                row.set("datapageid", migObjOtherAttr.get("datapageid.number"));
                row.set("datapagetype", migObjOtherAttr.get("datapageid.modeltype"));
                row.set("datapagename", migObjOtherAttr.get("datapageid.name"));
            }
            i++;
            j++;
        }
    }


    private static void setMigExecEntryByProject(DynamicObjectCollection projectEntryColl,
                                                 DynamicObjectCollection guideExeEntryColl) {
        // One execution row per stored entry in the same order, including entries without an
        // object.
        for (int i = 0; i < projectEntryColl.size(); i++) {
            DynamicObject entry = (DynamicObject) projectEntryColl.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            DynamicObject row = guideExeEntryColl.addNew();
            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);
            row.set("migrateobjectexec", migObj);
            String migObjName = entry.getString("migrateobjectname");
            // The stored name is preferred, which keeps the suffixed names of extra rows; the
            // object name is only a fallback.
            if (migObj != null && StringUtil.isEmpty(migObjName)) {
                migObjName = migObj.getString("name");
            }
            row.set("parentmigobj", entry.get("parentmigobj"));
            row.set("migrateobjname", migObjName);
            row.set("schemetype", entry.get("integrattype"));
            row.set("startscheme", entry.get("startscheme"));
            row.set("migratestatus", entry.get("migratestatus"));
            row.set("migratelog", entry.get("migratelog"));
            row.set("iscexcutionid", entry.get("iscexcutionid"));

            String executeType = entry.getString("executetype");
            row.set("migrateexecutetype", executeType);
            // For execution type "2" the detail comes from the object's illustration text.
            if ("2".equals(executeType)) {
                row.set("migratedeatil", DynamicObjectUtils.getString(
                        migObj, "illustrate"));
            }
            row.set("invalidatastatus", entry.get("invalidatastatus"));
            row.set("migratemanualpage", entry.get("manualpage"));
            row.set("migratemanualpageparam", entry.get("manualpageparam"));
            row.set("migratecommunity", entry.get("migratecommunity"));
            row.set("isignoreexistdata", entry.get("isignoreexistdata"));
            row.set("supportperiodmigexe", entry.get("supportperiodmig"));
            row.set("supportorgmigexe", entry.get("supportorgmig"));
            row.set("datapageid", entry.get("datapageid"));
            row.set("datapagetype", entry.get("datapagetype"));
            row.set("datapagename", entry.get("datapagename"));
        }
    }


    private static void setMigrateExecData(IFormView view, DynamicObject projectDynObj) {
        DynamicObjectCollection projectEntryColl = projectDynObj
                .getDynamicObjectCollection("treeentryentity");
        // With no stored entries the execution grid is not rebuilt.
        if (!projectEntryColl.isEmpty()) {
            // 将迁移范围中的迁移范围，设置至迁移执行界面
            setMigExecEntry(view, projectEntryColl, null, "dmw_migrateproject");
        }
        // Details are written by row index, which relies on the grid rows matching the stored
        // entries one to one in order.
        setEntryMigrateDetail(projectEntryColl, view.getModel());
        view.updateView("migtreeentryentity");
    }

    /**
     * 设置迁移执行详情信息
     *
     * @param projectEntryColl
     * @param model
     */
    private static void setEntryMigrateDetail(DynamicObjectCollection projectEntryColl, IDataModel model) {
        List<Long> excutionIds = new ArrayList<>();
        for (DynamicObject e : projectEntryColl) {
            // Only data-copy rows with an execution id need the batched lookup of execution
            // counts.
            if ("isc_data_copy_trigger".equals(e.get("integrattype"))) {
                String idStr = (String) e.get("iscexcutionid");
                if (StringUtils.isNotBlank(idStr)) {
                    Long parseLong = Long.parseLong(idStr);
                    excutionIds.add(parseLong);
                }
            }
        }
        QFilter filter = new QFilter("id", "in", excutionIds);
        DynamicObjectCollection excutions = QueryServiceHelperUtils.query("isc_data_copy_execution",
                "id, total_count, success_count, failed_count, ignored_count", filter.toArray());
        Map<Object, DynamicObject> excutionMap = new HashMap<>(excutions.size());
        for (DynamicObject excution : excutions) {
            // Keyed by the id as text so the text execution id stored on each entry matches
            // directly.
            excutionMap.put(excution.getString("id"), excution);
        }

        for (int i = 0; i < projectEntryColl.size(); i++) {
            DynamicObject entry = (DynamicObject) projectEntryColl.get(i);

            String excutionId = (String) entry.get("iscexcutionid");
            String executeType = entry.getString("executetype");
            // Type "1" rows get counts from their execution; all other rows show the object's
            // illustration.
            if ("1".equals(executeType)) {
                if (StringUtils.isNotBlank(excutionId)) {
                    if ("isc_data_copy_trigger".equals(entry.get("integrattype"))) {
                        DynamicObject excution = excutionMap.get(excutionId);
                        String dataExecLog = "";
                        if (excution != null) {
                            int total = excution.getInt("total_count");
                            // A negative total is shown as 0.
                            total = total < 0 ? 0 : total;
                            int success = excution.getInt("success_count");
                            int failed = excution.getInt("failed_count");
                            int ignored = excution.getInt("ignored_count");
                            // Example: total 10, success 8, failed 1, ignored 1 produce the
                            // row-count message with those four numbers; a missing execution
                            // record leaves the detail empty.
                            dataExecLog = String.format(ResManager.loadKDString(
                                    "共%1$s行，成功%2$s行，失败%3$s行，忽略%4$s行。",
                                    "MigrateUserGuideProjectHelper_4", "imsc-dmw-platform"),
                                    total, success, failed, ignored);
                        }
                        model.setValue("migratedeatil", dataExecLog, i);
                    } else if ("isc_service_flow".equals(entry.get("integrattype"))) {
                        Map<String, Object> execution = new HashMap<>(16);
                        // The flow state service is called only when the process instance exists;
                        // otherwise the output stays empty and no detail is written.
                        if (QueryServiceHelperUtils.exists("isc_sf_proc_inst", Long.valueOf(excutionId))) {
                            execution = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                                    "isc", "iscb",
                                    "IscFlowService", "getState", new Object[]{Long.parseLong(excutionId)});
                        }

                        Map<String, Object> outputMap = (Map<String, Object>) execution.get("output");
                        if (outputMap == null) {
                            outputMap = new HashMap<>(16);
                        }

                        int totalcount = 0;
                        boolean isShow = false;
                        if (outputMap.containsKey("total_count")) {
                            totalcount = outputMap.get("total_count") == null ? 0
                                    : (int) outputMap.get("total_count");
                            isShow = true;
                        }
                        totalcount = totalcount < 0 ? 0 : totalcount;
                        int successcount = 0;
                        if (outputMap.containsKey("success_count")) {
                            successcount = outputMap.get("success_count") == null ? 0
                                    : (int) outputMap.get("success_count");
                            isShow = true;
                        }
                        int failedcount = 0;
                        if (outputMap.containsKey("failed_count")) {
                            failedcount = outputMap.get("failed_count") == null ? 0
                                    : (int) outputMap.get("failed_count");
                            isShow = true;
                        }
                        int ignoredcount = 0;
                        if (outputMap.containsKey("ignored_count")) {
                            ignoredcount = outputMap.get("ignored_count") == null ? 0
                                    : (int) outputMap.get("ignored_count");
                            isShow = true;
                        }
                        // The message is written only when the output contains at least one count
                        // key; otherwise the row's detail is left as it was.
                        if (isShow) {
                            String dataExecLog = String.format(ResManager.loadKDString(
                                    "共%1$s行，成功%2$s行，失败%3$s行，忽略%4$s行。", "MigrateUserGuideProjectHelper_4",
                                    "imsc-dmw-platform"),
                                    totalcount, successcount, failedcount, ignoredcount);
                            model.setValue("migratedeatil", dataExecLog, i);
                        }
                    }
                }
            } else {
                model.setValue("migratedeatil",
                        DynamicObjectUtils.getString(entry.getDynamicObject(
                                "migrateobject"), "illustrate"), i);
            }
        }
    }

    public static void updateMigrateExecData(IFormView view, DynamicObject project) {
        DynamicObjectCollection projectEntryColl = project.getDynamicObjectCollection("treeentryentity");
        if (!projectEntryColl.isEmpty()) {
            // Stored entries are indexed by id so grid rows can find their stored entry.
            Map<Long, DynamicObject> entryMap = new HashMap<>(16);
            for (DynamicObject entry : projectEntryColl) {
                Object pkValue = entry.getPkValue();
                entryMap.put((Long) pkValue, entry);
            }

            IDataModel model = view.getModel();
            DynamicObjectCollection guideExeEntryColl = model
                    .getEntryEntity("migtreeentryentity");
            // Details are refreshed for every row, including rows in status "C".
            setEntryMigrateDetail(projectEntryColl, model);
            for (int i = 0; i < guideExeEntryColl.size(); i++) {
                DynamicObject entryObj = (DynamicObject) guideExeEntryColl.get(i);
                Object value = entryObj.getString("migratestatus");
                Object pkValue = entryObj.getPkValue();
                // Rows in status "C" keep their shown log, execution id and status; all other rows
                // are refreshed from the stored project.
                if (!"C".equals(value)) {
                    // Each such grid row's id must exist among the stored entries.
                    DynamicObject projectEntry = entryMap.get((Long) pkValue);
                    model.setValue("migratelog", projectEntry.get("migratelog"), i);
                    model.setValue("iscexcutionid",
                            projectEntry.get("iscexcutionid"), i);
                    model.setValue("migratestatus",
                            projectEntry.get("migratestatus"), i);
                    view.updateView("migratelog", i);
                    view.updateView("iscexcutionid", i);
                    view.updateView("migratestatus", i);
                    view.updateView("migratedeatil", i);
                }

            }
        }
    }

    /**
     * 从迁移方案中获取迁移检查数据
     *
     * @param view
     * @param project
     */
    public static void setMigrateCheckData(IFormView view, DynamicObject project) {
        IDataModel model = view.getModel();
        // The check task id is restored before the grids are rebuilt.
        model.setValue("checktaskid", project.get("checktaskid"));

        // 迁移检查界面表体
        DynamicObjectCollection projectCheckEntryColl = project
                .getDynamicObjectCollection("checktreeentryentity");
        // Stored check entries rebuild the check grid, with the project supplying the scope for
        // filtering.
        setMigCheckEntry(view, projectCheckEntryColl, "dmw_migrateproject", project);

        // 迁移检查参数界面表体
        DynamicObjectCollection projectParamEntryColl = project
                .getDynamicObjectCollection("checkparamentry");
        setMigCheckParamEntry(view, projectParamEntryColl, "dmw_migrateproject", project);
    }

    public static void setCommnuity(IFormView view, int row, String community) {
        // community must be non-null; empty text clears the link label.
        view.getModel().setValue("community", community, row);
        if (!community.isEmpty())
            view.getModel().setValue("community_show", ResManager.loadKDString("查看",
                    "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform"));
        else
            view.getModel().setValue("community_show", "");
    }

    public static void setRepairColumn(IFormView view, int row, boolean supportOneClick, String checkStatus,
                                       String repairPage, String repairType) {
        IDataModel model = view.getModel();
        // One-click repair marks the row as repairable; the action link is shown only for status
        // "C".
        if (supportOneClick) {
            if (checkStatus.equals("C")) {
                model.setValue("repaircolumn_show", ResManager.loadKDString("一键修复",
                        "MigrateUserGuideProjectHelper_2", "imsc-dmw-platform"));
                model.setValue("repaircolumn", "oneKeyRepair");
            }
            model.setValue("issupportrepair", Boolean.TRUE);
        } else {
            // The no-manual-repair branch is taken unless the type is "B", or the type is "A" with
            // a repair page; the same rule decides the link in buildCheckEntryByProject.
            if (!"B".equalsIgnoreCase(repairType)
                    && (!"A".equalsIgnoreCase(repairType) || !StringUtils.isNotEmpty(repairPage))) {
                model.setValue("repaircolumn_show", "");
                model.setValue("repaircolumn", "");
                model.setValue("issupportrepair", Boolean.FALSE);
            } else {
                // A manual repair link appears only in status "C", while the repair page is stored
                // for any status.
                if (checkStatus.equals("C")) {
                    model.setValue("repaircolumn_show", ResManager.loadKDString("手工修复",
                            "MigrateUserGuideProjectHelper_3", "imsc-dmw-platform"));
                    model.setValue("repaircolumn", "handleRepair");
                }
                model.setValue("repairpage", repairPage);
                model.setValue("issupportrepair", Boolean.FALSE);

            }
        }
    }

    private static void setMigrateRangeData(IFormView view, DynamicObject migrationProject) {
        IDataModel model = view.getModel();
        model.setValue("begindate", migrationProject.get("begindate"));
        model.setValue("beginperiodyear",
                migrationProject.get("beginperiodyear"));
        model.setValue("beginperiodmonth",
                migrationProject.get("beginperiodmonth"));

        // 迁移范围挂载多选框
        model.initValue("mulmigratescheme",
                migrationProject.get("mulmigratescheme"));
        // The stored scope entries rebuild the scope grid with their saved ids.
        DynamicObjectCollection scopeEntries = migrationProject.getDynamicObjectCollection("treeentryentity");
        List<Object> migObjIdList = getMigObjIdList(scopeEntries);
        // 迁移范围的表体数据
        buildScopeEntry(view, scopeEntries, migObjIdList, "dmw_migrateproject");

    }

    public static void setProjectStatus(IFormView view, String status) {
        Label checkStatusLabel = view.getControl("checkstatuslab");
        Label execStatusLabel = view.getControl("execstatuslab");

        // Every action button is hidden first; each status then shows only its own buttons, and
        // only on the matching tab.
        view.setVisible(Boolean.FALSE, new String[]{"startcheck",
                "retrycheck", "interruptcheck",
                "checkbackground", "startmigrate",
                "interruptmigrate", "retrymigrate",
                "migratebackground", "gocheckparam",
                "gocheck", "saveparamvalue"});
        // Both background buttons start disabled and are enabled only by statuses that allow them.
        view.setEnable(Boolean.FALSE, new String[]{"checkbackground",
                "migratebackground"});

        DynamicObjectCollection check = view.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
        Tab tab = view.getControl("guidecontent");
        Tab checkTab = view.getControl("tabap");
        // Check buttons are handled only when tabpageap2 is current and migration buttons only
        // when tabpageap3 is current.
        String nowTab = tab.getCurrentTab();
        String nowCheckTab = checkTab.getCurrentTab();
        switch (status) {
            case "A":
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("未开始", "MigrateUserGuideProjectHelper_5",
                                "imsc-dmw-platform"),
                        "#B2B2B2", "white");
                checkStatusLabel.setText(
                        ResManager.loadKDString("未开始", "MigrateUserGuideProjectHelper_5",
                                "imsc-dmw-platform"));
                if (nowTab.equals("tabpageap2")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"startcheck", "checkbackground"});
                    MigrateUserGuideInterfaceHelper.setCheckParamBtnVisible(view, check, nowCheckTab);
                }
                break;
            case "B":
                if (nowTab.equals("tabpageap2")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"checkbackground", "interruptcheck"});
                    view.setEnable(Boolean.TRUE, new String[]{"checkbackground"});
                    MigrateUserGuideInterfaceHelper.setCheckParamBtnVisible(view, check, nowCheckTab);
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("检查中", "MigrateUserGuideProjectHelper_6",
                                "imsc-dmw-platform"),
                        "#276FF5", "white");
                checkStatusLabel.setText(
                        ResManager.loadKDString("检查中", "MigrateUserGuideProjectHelper_6",
                                "imsc-dmw-platform"));
                break;
            case "C":
                if (nowTab.equals("tabpageap2")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"retrycheck", "checkbackground"});
                    MigrateUserGuideInterfaceHelper.setCheckParamBtnVisible(view, check, nowCheckTab);
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("检查不通过", "MigrateUserGuideProjectHelper_7",
                                "imsc-dmw-platform"),
                        "#FB2323", "white");
                checkStatusLabel.setText(
                        ResManager.loadKDString("检查不通过", "MigrateUserGuideProjectHelper_7",
                                "imsc-dmw-platform"));
                break;
            case "D":
                if (nowTab.equals("tabpageap2")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"startcheck", "checkbackground"});
                    // In status "D" the start-check button is shown but disabled.
                    view.setEnable(Boolean.FALSE, new String[]{"startcheck"});
                    MigrateUserGuideInterfaceHelper.setCheckParamBtnVisible(view, check, nowCheckTab);
                } else if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"startmigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("检查通过", "MigrateUserGuideProjectHelper_8",
                                "imsc-dmw-platform"),
                        "#1BA854", "white");
                checkStatusLabel.setText(
                        ResManager.loadKDString("检查通过", "MigrateUserGuideProjectHelper_8",
                                "imsc-dmw-platform"));
                break;
            case "E":
                if (nowTab.equals("tabpageap3")) {
                    view.setEnable(Boolean.TRUE, new String[]{"migratebackground"});
                    view.setVisible(Boolean.TRUE,
                            new String[]{"interruptmigrate", "migratebackground"});

                    // 校验迁移执行状态
                    boolean isExist = verifyManualEntryMigrateStatus(view);
                    if (isExist) {
                        view.setEnable(Boolean.FALSE, new String[]{"migratebackground"});
                        view.setVisible(Boolean.FALSE, new String[]{"interruptmigrate"});
                        view.setEnable(Boolean.TRUE, new String[]{"retrymigrate"});
                        view.setVisible(Boolean.TRUE, new String[]{"retrymigrate"});
                    }
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("迁移中", "MigrateUserGuideProjectHelper_9",
                                "imsc-dmw-platform"),
                        "#276FF5", "white");
                // Statuses "E" to "H" update the execution label, while "A" to "D" update the
                // check label.
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移中", "MigrateUserGuideProjectHelper_9",
                                "imsc-dmw-platform"));
                break;
            case "F":
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"retrymigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("迁移失败", "MigrateUserGuideProjectHelper_10",
                                "imsc-dmw-platform"),
                        "#FB2323", "white");
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移失败", "MigrateUserGuideProjectHelper_10",
                                "imsc-dmw-platform"));
                break;
            case "G":
                if (nowTab.equals("tabpageap3")) {
                    view.setEnable(Boolean.FALSE, new String[]{"startmigrate"});
                    view.setVisible(Boolean.TRUE,
                            new String[]{"startmigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("迁移完成", "MigrateUserGuideProjectHelper_11",
                                "imsc-dmw-platform"),
                        "#1BA854", "white");
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移完成", "MigrateUserGuideProjectHelper_11",
                                "imsc-dmw-platform"));
                break;
            case "H":
                if (nowTab.equals("tabpageap3")) {
                    view.setVisible(Boolean.TRUE,
                            new String[]{"retrymigrate", "migratebackground"});
                }
                FormUtil.setLabelStyle(view, "statuslabel",
                        ResManager.loadKDString("迁移部分完成", "MigrateUserGuideProjectHelper_12",
                                "imsc-dmw-platform"),
                        "#FF991C", "white");
                execStatusLabel.setText(
                        ResManager.loadKDString("迁移部分完成", "MigrateUserGuideProjectHelper_12",
                                "imsc-dmw-platform"));
                break;
            default:
                break;
        }

        // 检查参数页签按钮是否可用
        checkItemParamPageDeal(view);
        // 放入到缓存
        view.getPageCache().put("projectstatus", status);
    }

    public static void checkItemParamPageDeal(IFormView view) {
        DynamicObjectCollection params = view.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(params)) {
            String guideFormId = view.getModel().getDataEntityType().getName();
            Map<String, String> autoFields = autoFields(guideFormId, getProjectId(view));
            for (int i = 0; i < params.size(); i++) {
                DynamicObject param = (DynamicObject) params.get(i);
                String checkStatus = param.getString("checkstatusvar");
                // Rows whose parameter check status is "D" lock every parameter column.
                if ("D".equals(checkStatus)) {
                    Set<String> fields = autoFields.keySet();
                    view.setEnable(Boolean.FALSE, i, fields.toArray(new String[0]));
                }
            }
        }
    }

    public static boolean saveProject(IFormView view) {
        IDataModel model = view.getModel();
        String billFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(billFormId)) {
            return false;
        }
        // 判断页面是否已经新增过
        DynamicObject project;
        // An already saved page reloads the stored project so the save updates it in place.
        if (isExistProject(view)) {
            // 已存在，查询单据数据
            Long pk = Long.valueOf(view.getPageCache().get("existProject"));
            project = BusinessDataServiceHelper.loadSingle(pk, billFormId);
        } else {
            // 未保存过，手动构建数据
            project = BusinessDataServiceHelper.newDynamicObject(billFormId);

            // A new project gets an id from its own table before any entry refers to it.
            long projectId = DB.genLongId(project.getDataEntityType().getAlias());
            // 设置主键
            project.set("id", projectId);
            // 复制迁移实施，按原有的规则，会直接打开未保存的复制迁移实施界面，页面的标识需要重新生成
            String pageId = projectId + view.getFormShowParameter().getParentPageId();
            view.getFormShowParameter().setPageId(pageId);
            // 保存逻辑加入创建人
            project.set("creator", RequestContext.get().getCurrUserId());
        }
        // Head, scope, check, parameter and card data are written in turn; a parameter validation
        // failure returns before anything is saved.
        setHeadValue(project, view, model);
        setMigrateEntryValue(project, view, model);
        setCheckEntryValue(project, view, model);
        if (!setCheckParamEntry(view, model, project)) {
            return false;
        }
        setCardEntryValue(model, project);
        OperationResult result = execSaveProjectOp(project, view, model, billFormId, true);
        return result.isSuccess();
    }

    public static void setHeadValue(DynamicObject project, IFormView view, IDataModel model) {
        // 主表赋值
        project.set("number", model.getValue("projectnumber"));
        project.set("name", model.getValue("projectname"));
        // The cached status is saved, defaulting to "A" when none was cached.
        project.set("projectstatus", getProjectStatus(view));
        String migrateModel = (String) model.getValue("migrationmodel");
        project.set("migrationmodel", migrateModel);
        project.set("mulmigratescheme", model.getValue("mulmigratescheme"));
        project.set("dblink", model.getValue("dblink"));
        // EAS组织字段长度有限制，超过1000个字符时截取（迁移范围挂载）
        MulBasedataDynamicObjectCollection easOrges =
                (MulBasedataDynamicObjectCollection) model.getValue("easorgrangef7");
        if (Objects.nonNull(easOrges)) {
            // 组织ID
            StringBuilder easOrgIds = new StringBuilder();
            // Ids are joined with a comma after each, including the last. Example: ids 5 and 7
            // give "5,7,".
            easOrges.forEach(l -> easOrgIds.append(l.get("fbasedataid_id")).append(','));

            int filterDescLimit = 1000;
            String limitString = easOrgIds.toString();
            // Longer lists are cut to 1000 characters for the searchable field, which may split an
            // id; the tag field keeps the full text.
            if (easOrgIds.length() > filterDescLimit) {
                limitString = easOrgIds.substring(0, filterDescLimit);
            }
            project.set("easorgrange", limitString);
            project.set("easorgrange_tag", easOrgIds);
        }

        project.set("orgscope", model.getValue("orgscope"));
        project.set("periodscope", model.getValue("periodscope"));
        project.set("begindate", model.getValue("begindate"));
        project.set("beginperiodyear", model.getValue("beginperiodyear"));
        project.set("beginperiodmonth", model.getValue("beginperiodmonth"));

        project.set("confirmxhbackup", model.getValue("confirmxhbackup"));
        project.set("confirmaccount", model.getValue("confirmaccount"));

        project.set("migrateillustrate", model.getValue("migrateillustrate"));
        project.set("advancedset", model.getValue("advancedset"));
        // The confirming user and time are set only once, on the first save that finds the field
        // empty.
        if (project.get("confirmpeople") == null) {
            project.set("confirmpeople", RequestContext.get().getCurrUserId());
            project.set("confirmdate", new Date());
        }
    }

    public static void setMigrateEntryValue(DynamicObject project, IFormView view, IDataModel model) {
        // 迁移执行界面表体
        DynamicObjectCollection migEntries = model.getEntryEntity("migtreeentryentity");
        // 迁移范围界面表体
        DynamicObjectCollection scopeEntries = buildMigObjFromMulScheme(view, true);

        DynamicObjectCollection projectMigrateEntryColl =
                project.getDynamicObjectCollection("treeentryentity");
        // Existing entries are removed and rebuilt from the grid each save.
        projectMigrateEntryColl.clear();
        String migrateModel = (String) model.getValue("migrationmodel");
        String migBotp = "migbotpini";
        String migDap = "migdapini";
        String migRecord = "migrecordini";
        if ("B".equals(migrateModel)) {
            migBotp = "migbotpall";
            migDap = "migdapall";
            migRecord = "migrecordall";
        }
        String schemeObjMapStr = (String) view.getPageCache().get("belongSchemeCache");
        // Filled by buildMigObjFromMulScheme, which the call above just ran.
        Map<Object, List<Object>> schemeObjMap = JSON.parseObject(schemeObjMapStr, Map.class);
        int scopeIndex = 0;
        for (DynamicObject entry : migEntries) {
            DynamicObject row = projectMigrateEntryColl.addNew();
            row.set("id", entry.getPkValue());
            row.set("seq", entry.get("seq"));
            // 迁移对象
            DynamicObject execMigObj = (DynamicObject) entry.get("migrateobjectexec");
            row.set("migrateobject", execMigObj);
            // 迁移对象名称
            row.set("migrateobjectname", entry.get("migrateobjname"));
            // 集成方式
            row.set("integrattype", entry.get("schemetype"));
            // 启动方案
            row.set("startscheme", entry.get("startscheme"));
            // 迁移状态
            row.set("migratestatus", entry.get("migratestatus"));
            // 执行类型
            row.set("executetype", entry.get("migrateexecutetype"));

            // 失效数据状态
            row.set("invalidatastatus", entry.get("invalidatastatus"));
            // Extra invalid-data rows carry no object, so they skip this block and do not use up a
            // scope entry.
            if (execMigObj != null) {
                // 源头公共对象
                MulBasedataDynamicObjectCollection starvastObj =
                        (MulBasedataDynamicObjectCollection) execMigObj.get("starvastobject");
                // 清空主键防止保存脏数据
                starvastObj.forEach(n -> n.set("pkid", null));
                row.set("sourceobject", starvastObj);

                // 迁移范围分录
                setScopeEntryValue(row, scopeEntries, scopeIndex, view, migBotp, migDap, migRecord);
                // Advances only for rows with an object, keeping the pairing with scope entries
                // aligned.
                scopeIndex++;

                // 支持机构迁移
                row.set("supportorgmig", entry.get("supportorgmigexe"));
                // 支持期间迁移
                row.set("supportperiodmig", entry.get("supportperiodmigexe"));

                DynamicObjectCollection belongSchemes = row.getDynamicObjectCollection("belongschemes");
                List<Object> schemeObjList = schemeObjMap.get(execMigObj.getPkValue());
                // Objects without a cached scheme list get no belong rows.
                if (schemeObjList != null) {
                    for (Object belongSchemeId : schemeObjList) {
                        DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                        tempSchemes.set("fbasedataid_id", belongSchemeId);
                        belongSchemes.add(tempSchemes);
                    }
                }
                // 软件手册设置
                row.set("manualpage", execMigObj.get("manualpage"));
                row.set("manualpageparam", execMigObj.get("manualpageparam"));
                // 数据迁移引导
                row.set("migratecommunity", execMigObj.get("community"));
            }
            DynamicObject parentMigObj = (DynamicObject) entry.get("parentmigobj");
            if (parentMigObj != null) {
                row.set("parentmigobj", parentMigObj);
            }

            // 迁移数据清单
            row.set("datapageid", entry.get("datapageid"));
            row.set("datapagetype", entry.get("datapagetype"));
            row.set("datapagename", entry.get("datapagename"));
        }
    }

    public static void setCheckEntryValue(DynamicObject project, IFormView view, IDataModel model) {
        DynamicObjectCollection checkTreeEntry = model
                .getEntryEntity("checktreeentryentity");
        DynamicObjectCollection checkEntrys = project
                .getDynamicObjectCollection("checktreeentryentity");
        // Check entries are cleared and rebuilt; ids are not copied, so each save writes them
        // anew.
        checkEntrys.clear();
        for (DynamicObject entry : checkTreeEntry) {
            DynamicObject migrateEntry = checkEntrys.addNew();
            migrateEntry.set("seq", entry.get("seq"));
            migrateEntry.set("checkitem", entry.get("checkitem"));
            migrateEntry.set("repairids", entry.get("repairids"));
            migrateEntry.set("checkstatus", entry.get("checkstatus"));
            migrateEntry.set("checkdetail", entry.get("checkdetail"));
            migrateEntry.set("checkdetail_tag", entry.get("checkdetail_tag"));
            migrateEntry.set("checkrepairtype", entry.get("checkrepairtype"));
            migrateEntry.set("repairillust", entry.get("repairillust"));
            migrateEntry.set("community", entry.get("community"));
            migrateEntry.set("repairstatus", entry.get("repairstatus"));
            migrateEntry.set("issupportrepair", entry.get("issupportrepair"));
            migrateEntry.set("repairpage", entry.get("repairpage"));
        }
    }

    public static OperationResult execSaveProjectOp(DynamicObject project, IFormView view, IDataModel model,
                                                    String billFormId, boolean isShowMsg) {
        // 设置参数，跳过表单校验
        OperateOption option = OperateOption.create();
        // These options let the save skip warnings, interaction and the form's own checks.
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 执行保存
        OperationResult result = SaveServiceHelper.saveOperate(billFormId, new DynamicObject[]{project}, option);
        if (result.isSuccess()) {
            // 保存成功，设置插件缓存标识，若为新增数据，在变更时可以走更新逻辑
            view.getPageCache().put("existProject", String.valueOf(project.getPkValue()));
            FormUtil.setLabValue(view, "projectnumlab",
                    (String) model.getValue("projectnumber"));
            view.setVisible(Boolean.TRUE, new String[]{"flexapprojectname"});
            FormUtil.setLabValue(view, "projectnamelab",
                    (String) model.getValue("projectname"));
            view.setVisible(Boolean.TRUE, new String[]{"projectinfoap"});
            view.getPageCache().remove("isupdatedata");

            if (isShowMsg) {
                // 保存成功，需要进行提示
                view.showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "MigrateUserGuideProjectHelper_13",
                                "imsc-dmw-platform"));
            }
        } else {
            // All error and validation messages are joined without a separator into one
            // notification.
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            StringBuilder builder = new StringBuilder();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                builder.append(iOperateInfo.getMessage());
            }
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    public static void setScopeEntryValue(DynamicObject row, DynamicObjectCollection scopeEntries, int scopeIndex,
                                          IFormView view, String migBotp, String migDap, String migRecord) {
        // An index beyond the scope entries leaves the row's flags and order numbers unset.
        if (scopeIndex >= scopeEntries.size()) {
            return;
        }
        DynamicObject scopeEntry = (DynamicObject) scopeEntries.get(scopeIndex);
        // 迁移对象
        DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
        // Flags come from getModifyRecord, so cached user edits override the object's defaults;
        // only "true" parses to true.
        row.set("migbotp", Boolean.parseBoolean(MigrateUserGuideRelationHelper
                .getModifyRecord(view, migObj, migBotp)));
        row.set("migdap", Boolean.parseBoolean(MigrateUserGuideRelationHelper
                .getModifyRecord(view, migObj, migDap)));
        row.set("migrecord", Boolean.parseBoolean(MigrateUserGuideRelationHelper
                .getModifyRecord(view, migObj, migRecord)));

        // 禁用无效数据
        row.set("disableinvaliddata", Boolean.parseBoolean(MigrateUserGuideRelationHelper
                .getModifyRecord(view, migObj, "disableinvaliddata")));
        // 启用无效数据
        row.set("enableinvaliddata", Boolean.parseBoolean(MigrateUserGuideRelationHelper
                .getModifyRecord(view, migObj, "enableinvaliddata")));

        // 默认迁移序号
        row.set("sortnumdefault", scopeEntry.get("sortnumdefault"));
        // 实际迁移序号
        row.set("sortnumexec", scopeEntry.get("sortnumexec"));
    }

    /** Copies the checked parameter rows; false, with the rows left cleared, when a value is wrong. */
    private static boolean setCheckParamEntry(IFormView view, IDataModel model, DynamicObject project) {
        DynamicObjectCollection checkParamEntry = model.getEntryEntity("checkparamentry");
        DynamicObjectCollection checkParamEntrys = project
                .getDynamicObjectCollection("checkparamentry");
        // Cleared before validation; on failure saveProject returns without saving, so the cleared
        // entries are not stored.
        checkParamEntrys.clear();
        Map<Long, Object> checkMap = new HashMap<>(16);
        //校验错误的消息
        Map<String, List<Integer>> errorMsgs = new LinkedHashMap<>(16);
        //数据预处理
        checkParamData(view, checkParamEntry, checkMap, errorMsgs);
        //只有没有错误的数据才往下走逻辑
        if (MapUtils.isNotEmpty(errorMsgs)) {
            return false;
        }
        for (DynamicObject entry : checkParamEntry) {
            DynamicObject migrateParamEntry = checkParamEntrys.addNew();
            migrateParamEntry.set("seq", entry.get("seq"));
            migrateParamEntry.set("checkitemvar", entry.get("checkitemvar"));
            migrateParamEntry.set("checkstatusvar", entry.get("checkstatusvar"));
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            // The JSON built by checkParamData is stored in autoparam_tag, which
            // buildParamEntryByProject later reads back.
            Object value = checkMap.get(check.getPkValue());
            if (value != null) {
                //autoparam_tag存储的是参数映射转成的json字符串
                migrateParamEntry.set("autoparam_tag", value);
            }

        }
        return true;
    }

    private static void setCardEntryValue(IDataModel model, DynamicObject project) {
        DynamicObjectCollection cardEntries = model.getEntryEntity("cardentryentity");
        DynamicObjectCollection cardEntriesProject = project.getDynamicObjectCollection("cardentryentity");
        // Cards are cleared and rebuilt from the grid on each save.
        cardEntriesProject.clear();
        for (int i = 0; i < cardEntries.size(); i++) {
            DynamicObject cardEntry = cardEntries.get(i);
            DynamicObject row = cardEntriesProject.addNew();
            row.set("seq",i+1);
            row.set("adjustcheckbox", cardEntry.get("adjustcheckbox"));
            row.set("configadjustname", cardEntry.getString("configadjustname"));
            row.set("generalcontent", cardEntry.getString("generalcontent"));
            for (int j = 1; j <= tipMax ; j++) {
                // Tips are copied as shown, including any trailing spaces added when the cards
                // were built.
                row.set("reltips" + j, cardEntry.getString("reltips" + j));
                row.set("relpageid" + j,cardEntry.get("relpageid" + j));
                row.set("relpagetype" + j,cardEntry.get("relpagetype" + j));
                row.set("relpagename" + j,cardEntry.get("relpagename" + j));
            }
        }
    }

    public static void checkParamData(IFormView view, DynamicObjectCollection checkParamEntry,
                                      Map<Long, Object> checkMap, Map<String, List<Integer>> errorMsgs) {
        String guideFormId = view.getModel().getDataEntityType().getName();

        Map<String, String> autoFields = autoFields(guideFormId, getProjectId(view));
        List<String> list = new ArrayList<>(16);
        // Only keys with the imscdmw_ prefix are parameter columns; the prefix is stripped to
        // query their definitions by number.
        for (String autoFiledNum : autoFields.keySet()) {
            if (autoFiledNum.contains("imscdmw_")) {
                //拿到自定义参数
                String substring = autoFiledNum.substring("imscdmw_".length(), autoFiledNum.length());
                list.add(substring);
            }
        }
        QFilter numbers = QFilterUtils.getAllDataQFilter().and("number", "in", list);
        String checkParamForm = getCheckParamFormIdByUserGuide(view);
        DynamicObjectCollection dataTypes = QueryServiceHelper.query(checkParamForm, "number,datatype", numbers.toArray());

        Map<String, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject dataType : dataTypes) {
            // Data types are keyed by column key so each column finds its type directly.
            dataTypeMap.put("imscdmw_" + dataType.getString("number"), dataType.getString("datatype"));
        }
        //检查项的id
        Set<Long> checkItems = checkParamEntry.stream().map(n -> (Long) n.getDynamicObject("checkitemvar").getPkValue()).collect(Collectors.toSet());
        for (int i = 0; i < checkParamEntry.size(); i++) {
            DynamicObject entry = (DynamicObject) checkParamEntry.get(i);
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            //因为有些参数有隐藏，所以先拿到配置的所有参数
            String paramMapping = view.getPageCache().get("checkParamMapping");
            Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) JSONObject.parseObject(paramMapping, Map.class);
            // Every row's check item must be present in the cached mapping.
            Map<String, Object> fieldMaps = map.get(check.getPkValue());
            //然后取出所有配置的字段
            Set<String> checkItemVar = fieldMaps.keySet();

            Map<String, Object> paramMap = new HashMap<>(16);
            Map<String, Object> fieldMessage = new HashMap<>(16);
            for (Map.Entry<String, String> entrySet : autoFields.entrySet()) {
                String autoField = entrySet.getKey();
                String substring = autoField.substring("imscdmw_".length());
                // Columns not configured for this row's check item are skipped, so "-"
                // placeholders are neither checked nor saved.
                if (!checkItemVar.contains(substring)) {
                    continue;
                }
                // The cell text must be non-null, since it is split below.
                String paramValue = (String) entry.get(autoField);
                paramMap.put(autoField, paramValue);
                String fieldName = entrySet.getValue();
                //把字段描述一起存下来
                fieldMessage.put(autoField, fieldName);
                String datatype = dataTypeMap.get(autoField);
                int seq = i + 1;

                // Several values can share one cell separated by ";"; empty pieces are ignored.
                String[] valuesSplit = paramValue.split(";");
                for (String value : valuesSplit) {
                    if (StringUtil.isEmpty(value)) {
                        continue;
                    }
                    // Type "A" accepts only true or false in any case, "B" numbers as isNumeric
                    // defines, "C" the year/month/day shape; other types are not checked.
                    switch (datatype) {
                        case "A":
                            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                // Errors are grouped by column with 1-based row numbers. Example:
                                // "1;abc" in a number column on row 2 adds 2 under that column.
                                integers.add(seq);
                            }
                            break;
                        case "B":
                            if (!isNumeric(value)) {
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                integers.add(seq);
                            }

                            break;
                        case "C":
                            if (!isDateFormatValid(value)) {
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                integers.add(seq);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
            paramMap.put("autoFieldMessage", fieldMessage);
            // One JSON string per check item id; if two rows share an item, the later row
            // overwrites.
            checkMap.put(check.getLong("id"), JSONObject.toJSONString(paramMap));
        }
        // All column errors are joined into one notification after the fixed "save failed" prefix.
        if (MapUtils.isNotEmpty(errorMsgs)) {
            StringBuilder errorMsgString = new StringBuilder();
            errorMsgString.append(ResManager.loadKDString("保存失败，", "MigrateUserGuideFormPlugin_44", "imsc-dmw-platform", new Object[0]));
            for (Map.Entry<String, List<Integer>> error : errorMsgs.entrySet()) {
                String key = error.getKey();
                List<Integer> value = error.getValue();
                String join = StringUtil.join(value, ",");
                String datatype = dataTypeMap.get(key);
                String fieldName = autoFields.get(key);
                if ("A".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值错误,只能输入“true”或“false”。",
                            "MigrateUserGuideFormPlugin_41", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);
                } else if ("B".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能输入数字类型。",
                            "MigrateUserGuideFormPlugin_42", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);
                } else if ("C".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能按（年/月/日）格式填写。",
                            "MigrateUserGuideFormPlugin_43", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);

                }
            }
            view.showTipNotification(errorMsgString.toString());
        }
    }

    public static Map<String, String> autoFields(String form, Object projectId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        // A missing form name stops with a business exception instead of an empty result.
        if (StringUtil.isEmpty(form)) {
            throw new DmwBizException(ResManager.loadKDString("打开迁移导航页面需要传递页面参数openPageForm。",
                    "MigrateUserGuideProjectHelper_16", "imsc-dmw-platform", new Object[0]));
        }
        String checkForm = getCheckItemFormIdByUserGuide(form);
        if (StringUtil.isEmpty(checkForm)) {
            return map;
        }
        // Variable links of all check items are read to find which parameter definitions are in
        // use.
        DynamicObjectCollection checkItems = QueryServiceHelper.query(checkForm,
                "paramentry.varsign",
                QFilterUtils.getAllDataQFilter().toArray());

        Set<Long> varSignSet = checkItems.stream().map(n -> n.getLong("paramentry.varsign"))
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", varSignSet);
        String checkParamForm = getCheckParamFormIdByUserGuide(form);
        // Definitions come back ordered by number; each becomes a column key with the imscdmw_
        // prefix mapped to its name.
        DynamicObjectCollection params = QueryServiceHelper.query(checkParamForm, "name,number",
                qFilter.toArray(), "number");
        for (DynamicObject param : params) {
            String number = param.getString("number");
            String key = "imscdmw_" + number;
            String name = param.getString("name");
            map.put(key, name);

        }
        // For a saved project, columns stored in its parameter JSON are added too, so values for
        // removed definitions still get a column.
        if (projectId != null && Long.parseLong(projectId.toString()) != 0) {
            String migProject = getProjectFormIdByUserGuide(form);
            QFilter qFilterProject = new QFilter("id", "=", Long.valueOf(projectId.toString()));
            DynamicObjectCollection querys = QueryServiceHelper.query(migProject,
                    "id,checkparamentry.autoparam_tag",
                    qFilterProject.toArray());
            for (DynamicObject query : querys) {
                String autoParamTag = query.getString("checkparamentry.autoparam_tag");
                if (StringUtil.isNotEmpty(autoParamTag)) {
                    Map<String, Object> paramMaps = (Map<String, Object>) JSONObject.parseObject(autoParamTag, Map.class);
                    for (Map.Entry<String, Object> param : paramMaps.entrySet()) {
                        String key = param.getKey();
                        String s = map.get(key);
                        // A stored column unknown to the current definitions is named by its own
                        // key.
                        if (!"autoFieldMessage".equals(key) && s == null) {
                            map.put(key, key);
                        }

                    }
                    Map<String, Object> fieldMessages = (Map<String, Object>) paramMaps.get("autoFieldMessage");
                    if (MapUtils.isNotEmpty(fieldMessages)) {
                        for (Map.Entry<String, Object> fieldMessage : fieldMessages.entrySet()) {
                            // Names stored with the project override the current definition names.
                            map.put(fieldMessage.getKey(), (String) fieldMessage.getValue());
                        }
                    }
                }
            }
        }
        // The final map is ordered by column key, keeping the first value on a duplicate key.
        LinkedHashMap<String, String> sortedLinkedMap = map.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
        return sortedLinkedMap;
    }


    /**
     * 获取映射后的新旧scheme id
     *
     * @param entries
     * @param table
     * @return
     */
    public static Map<Long, Object> getIdMappingMap(DynamicObjectCollection entries, String table) {
        Map<Long, Object> idMappings = new HashMap<>(16);
        // Ids are read in entry order and paired with new ids in that order.
        List<Long> allTreeIds = entries.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        // One block of ids is reserved for the given table, as many as there are entries.
        long[] ids = DB.genLongIds(table, allTreeIds.size());
        for (int i = 0; i < allTreeIds.size(); i++) {
            // Entries sharing an old id keep only the last new id assigned to it.
            idMappings.put(allTreeIds.get(i), ids[i]);
        }
        return idMappings;
    }


    /**
     * 迁移方案是否保存过
     *
     * @param view
     * @return
     */
    public static boolean isExistProject(IFormView view) {
        String value = view.getPageCache().get("existProject");
        // Any non-empty cached id counts as an existing project.
        return StringUtils.isNotEmpty(value);
    }


    /**
     * 获取缓存里的迁移方案状态
     *
     * @param view
     * @return
     */
    public static String getProjectStatus(IFormView view) {
        String status = view.getPageCache().get("projectstatus");
        if (StringUtils.isEmpty(status)) {
            // "A" is the default when no status has been cached.
            return "A";
        }
        return status;
    }

    /**
     * 是否迁移执行中或迁移结束
     *
     * @param view
     * @return
     */
    public static boolean isStatusMigrated(IFormView view) {
        String status = getProjectStatus(view);
        // Statuses "E", "F", "G" and "H" count as migrating or finished.
        return "E".equals(status) || "F".equals(status) || "G".equals(status) || "H".equals(status);
    }

    /**
     * 将 ','分割的多个组织ID字符串转换成Long数组
     *
     * @param easOrgIds
     * @return
     */
    private static Long[] getEasOrgIds(String easOrgIds) {
        // Blank text gives no ids; split drops a trailing empty piece, so "1,2," yields two ids.
        String[] easOrgIdStr = StringUtils.isBlank(easOrgIds) ? new String[]{} : easOrgIds.split(",");
        Long[] easOrgIdLong = new Long[easOrgIdStr.length];
        for (int i = 0; i < easOrgIdStr.length; i++) {
            try {
                easOrgIdLong[i] = Long.valueOf(easOrgIdStr[i]);
            } catch (Exception e) {
                logger.error(e);
                // One unparsable piece discards all ids rather than returning the ones parsed so
                // far. Example: "1,2,x" gives an empty array.
                return new Long[]{};
            }
        }
        return easOrgIdLong;
    }

    /**
     * 根据迁移导航，获取迁移方案的单据标识
     *
     * @param view
     * @return
     */
    public static String getProjectFormIdByUserGuide(IFormView view) {
        // The guide's entity name selects the project form; any other name gives an empty id,
        // which callers test before use.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateproject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateproject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateproject_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    /**
     * 根据迁移导航，获取迁移方案的单据标识
     *
     * @param form
     * @return
     */
    public static String getProjectFormIdByUserGuide(String form) {
        // Same mapping as the view overload, for callers that hold only the guide form name.
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateproject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateproject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateproject_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    /**
     * 根据迁移导航，获取迁移对象标识
     *
     * @param view
     * @return
     */
    public static String getObjectFormIdByUserGuide(IFormView view) {
        // Maps the guide to its migration object form; an unknown guide gives an empty id.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateobject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateobject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateobject_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getCheckParamFormIdByUserGuide(IFormView view) {
        // Maps the guide to its check parameter definition form; an unknown guide gives an empty
        // id.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_checkitem_param_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_checkitem_param_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_checkitem_param_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getCheckParamFormIdByUserGuide(String form) {
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_checkitem_param_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_checkitem_param_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_checkitem_param_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getMigModuleFormIdByUserGuide(IFormView view) {
        // Gives the same module form as getModuleFormIdByUserGuide for every guide name.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratemodule_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratemodule_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratemodule_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    /**
     * Used where only the form name is at hand, such as the batched object attribute queries.
     */
    public static String getMigObjFormIdByUserGuide(String form) {
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateobject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateobject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateobject_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getModuleFormIdByUserGuide(IFormView view) {
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratemodule_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratemodule_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratemodule_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getCheckItemFormIdByUserGuide(IFormView view) {
        // Maps the guide to its check item form; an unknown guide gives an empty id.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratecheckitem_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratecheckitem_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratecheckitem_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getCheckItemFormIdByUserGuide(String form) {
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratecheckitem_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratecheckitem_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratecheckitem_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getIgnoreLogFormIdByUserGuide(IFormView view) {
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_ignorelog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_ignorelog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_ignorelog_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getIgnoreLogFormIdByUserGuide(String form) {
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_ignorelog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_ignorelog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_ignorelog_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getSchemeFormIdByUserGuide(IFormView view) {
        // Maps the guide to its scheme form; an empty result makes the scheme-based builders
        // return nothing.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratescheme_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratescheme_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratescheme_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    public static String getRepairLogFormIdByUserGuide(IFormView view) {
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migraterepairlog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migraterepairlog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migraterepairlog_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }

    /**
     * 获取迁移方案的迁移范围分录表
     *
     * @param view
     * @return
     */
    public static String getMigObjectTableNameByUserGuide(IFormView view) {
        // An unknown guide gives an empty table name instead of an exception.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return "";
        }
        return getMigObjectTableNameByProjectFormId(projectFormId);
    }

    /**
     * 获取迁移方案的迁移检查分录表
     *
     * @param view
     * @return
     */
    public static String getMigCheckTableNameByUserGuide(IFormView view) {
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return "";
        }
        return getMigCheckTableNameByProjectFormId(projectFormId);
    }

    /**
     * 根据迁移方案的单据标识，获取迁移范围分录的物理表名
     *
     * @param projectFormId
     * @return
     */
    public static String getMigObjectTableNameByProjectFormId(String projectFormId) {
        // An empty project object is built only to read the physical table alias of its scope
        // entry.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType()
                .getAlias();
    }

    /**
     * 根据迁移方案的单据标识，获取迁移检查分录的物理表名
     *
     * @param projectFormId
     * @return
     */
    public static String getMigCheckTableNameByProjectFormId(String projectFormId) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("checktreeentryentity")
                .getDynamicObjectType().getAlias();
    }

    /**
     * 根据迁移方案的单据标识，获取自定义参数分录的物理表名
     *
     * @param projectFormId
     * @return
     */
    public static String getMigCheckParamTableNameByProjectFormId(String projectFormId) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("checkparamentry")
                .getDynamicObjectType().getAlias();
    }

    /**
     * 校验迁移执行分录手工迁移的迁移状态
     *
     * @param view
     * @return
     */
    public static boolean verifyManualEntryMigrateStatus(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel()
                .getEntryEntity("migtreeentryentity");
        // True when any manual row, execution type "2", is still in status "B".
        boolean isExist = false;
        for (DynamicObject migrateItemEntry : entryEntity) {
            if ("2".equals(migrateItemEntry.getString("migrateexecutetype"))
                    && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public static void handleCopyMulScheme(IFormView view, DynamicObject project) {
        IDataModel model = view.getModel();
        // Additions between beginInit and endInit are made while the model is in its init state.
        model.beginInit();
        DynamicObjectCollection schemes = project.getDynamicObjectCollection("mulmigratescheme");
        DynamicObjectCollection belongSchemes = (DynamicObjectCollection) model
                .getValue("mulmigratescheme");
        for (int i = 0; i < schemes.size(); i++) {
            DynamicObject mulScheme = (DynamicObject) schemes.get(i);
            DynamicObject scheme = mulScheme.getDynamicObject("fbasedataid");
            if (CommonUtils.isNull(scheme)) {
                continue;
            }
            String status = scheme.getString("status");
            String enable = scheme.getString("enable");
            // Only schemes with status "C" and enable "1" are copied; others are dropped from the
            // copy.
            if ("C".equals(status) && "1".equals(enable)) {
                DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                tempSchemes.set("fbasedataid_id", scheme.getPkValue());
                tempSchemes.set("fbasedataid", scheme);
                // Rows are appended to the current selection, which is not cleared first.
                belongSchemes.add(tempSchemes);
            }
        }
        model.endInit();
    }

    /**
     * 获取分录中的迁移对象数据
     *
     * @param entryEntities
     * @return
     */
    public static Map<Long, DynamicObject> getEntryMigObjMap(DynamicObjectCollection entryEntities,
                                                             String tableName, String objField) {
        // The tableName argument is used as a form id for the query.
        Map<Long, DynamicObject> migObjMap = new HashMap<>(8);
        if (entryEntities != null) {
            List<Long> idList = entryEntities.stream().map(n -> n.getLong(objField))
                    .collect(Collectors.toList());
            // Objects are fetched in one query, so each entry needs no separate load.
            QFilter qFilter = new QFilter("id", "in", idList);
            DynamicObjectCollection migObjList = QueryServiceHelper.query(tableName,
                    "id,number,name,illustrate,supportorgmig,supportperiodmig,datapageid,datapageid.number,datapageid.name,datapageid.modeltype", qFilter.toArray());
            for (DynamicObject migObj : migObjList) {
                migObjMap.put(migObj.getLong("id"), migObj);
            }
        }
        return migObjMap;
    }

    /**
     * 获取影响机构
     *
     * @param view
     * @return
     */
    public static String getOrgNumber(IFormView view) {
        DynamicObjectCollection easOrges =
                (DynamicObjectCollection) view.getModel().getValue("easorgrangef7");
        if (CommonUtils.isNull(easOrges)) {
            // "*" stands in when no org range is set.
            return "*";
        }
        StringBuilder orgNumber = new StringBuilder();
        for (DynamicObject mulOrg : easOrges) {
            DynamicObject scheme = mulOrg.getDynamicObject("fbasedataid");
            // Org numbers are joined with ";" and the trailing separator is removed below.
            orgNumber.append(scheme.getString("number")).append(';');
        }
        orgNumber.deleteCharAt(orgNumber.length() - 1);
        return orgNumber.toString();
    }

    public static List<String> getOrgNumberArray(IFormView view) {
        DynamicObjectCollection easOrges =
                (DynamicObjectCollection) view.getModel().getValue("easorgrangef7");
        if (CommonUtils.isNull(easOrges)) {
            // Returns null rather than an empty list when no org range is set.
            return null;
        }
        List<String> orgNumList = new ArrayList<>(easOrges.size());
        for (DynamicObject mulOrg : easOrges) {
            DynamicObject scheme = mulOrg.getDynamicObject("fbasedataid");
            orgNumList.add(scheme.getString("number"));
        }
        return orgNumList;
    }

    /**
     * 获取起始期间
     *
     * @param view
     * @return
     */
    public static String getStartPeriod(IFormView view) {
        List<Map<String, Object>> resultList = getAllPeriodResult(view);
        if (resultList.isEmpty()) {
            // "*" is returned when no period matches or no start date is set.
            return "*";
        }
        return resultList.get(0).get("periodnumber").toString();
    }

    /**
     * 查询方法
     *
     * @param view
     * @return
     */
    public static List<Map<String, Object>> getAllPeriodResult(IFormView view) {
        IDataModel model = view.getModel();
        Date date = (Date) model.getValue("begindate");
        List<Map<String, Object>> resultList = new ArrayList<>(8);
        if (CommonUtils.isNull(date)) {
            return resultList;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is written as a JDBC timestamp escape literal for the query text.
        String dateStr = "{ts'" + dateFormat.format(date) + "'}";
        // EAS组织范围
        DynamicObjectCollection easOrgMul =
                (DynamicObjectCollection) model.getValue("easorgrangef7");
        List<Long> easOrgIdList = new ArrayList<>(8);
        for (DynamicObject easOrg : easOrgMul) {
            // Empty rows in the org multi-select are skipped.
            if (easOrg != null) {
                easOrgIdList.add(easOrg.getLong("fbasedataid_id"));
            }
        }

        QFilter filter = new QFilter("id", "in", easOrgIdList);
        DynamicObjectCollection easOrgArray = QueryServiceHelper.query(
                "dmw_eas_org", "id,number,easfid", filter.toArray());

        StringBuilder easOrgNum = new StringBuilder();
        StringBuilder easOrgFid = new StringBuilder();
        for (DynamicObject easOrg : easOrgArray) {
            String tempNum = easOrg.getString("number");
            String tempFid = easOrg.getString("easfid");
            // 单引号转义，避免拼接到SQL中的值破坏语句
            easOrgNum.append('\'').append(tempNum == null ? null : tempNum.replace("'", "''")).append('\'').append(',');
            easOrgFid.append('\'').append(tempFid == null ? null : tempFid.replace("'", "''")).append('\'').append(',');
        }
        String sql;
        // With org rows the query is limited to companies matching by number or by id; without
        // them every company's matching periods are returned.
        if (easOrgNum.length() != 0 && easOrgFid.length() != 0) {
            easOrgNum.deleteCharAt(easOrgNum.length() - 1);
            easOrgFid.deleteCharAt(easOrgFid.length() - 1);
            // Only non-adjustment periods whose begin and end dates surround the start date are
            // selected.
            sql = "select a.fid,a.fnumber,a.fname_l2,a.FACCOUNTPERIODID,c.fnumber as periodnumber,"
                    + "c.FPERIODYEAR ,c.FPERIODQUARTER,c.FPERIODNUMBER ,c.FBEGINDATE ,c.FENDDATE   "
                    + "from T_ORG_COMPANY as a "
                    + "left join t_bd_periodType as b on a.FACCOUNTPERIODID = b.fid "
                    + "left join t_bd_period as c on c.FTYPEID  = b.fid "
                    + "where c.FISADJUSTPERIOD = '0' "
                    + "and (a.fnumber in (" + easOrgNum + ") or a.fid in (" + easOrgFid + ")) "
                    + "and c.FBEGINDATE <= " + dateStr + " and c.FENDDATE >= " + dateStr;
        } else {
            sql = "select a.fid,a.fnumber,a.fname_l2,a.FACCOUNTPERIODID,c.fnumber as periodnumber,"
                    + "c.FPERIODYEAR ,c.FPERIODQUARTER,c.FPERIODNUMBER ,c.FBEGINDATE ,c.FENDDATE   "
                    + "from T_ORG_COMPANY as a "
                    + "left join t_bd_periodType as b on a.FACCOUNTPERIODID = b.fid "
                    + "left join t_bd_period as c on c.FTYPEID  = b.fid "
                    + "where c.FISADJUSTPERIOD = '0' "
                    + "and c.FBEGINDATE <= " + dateStr + " and c.FENDDATE >= " + dateStr;
        }


        // A data link must be set, since its key is read without a null check.
        DynamicObject dbLink = (DynamicObject) model.getValue("dblink");
        Long dbLinkId = (Long) dbLink.getPkValue();
        // try-with-resources closes the data set after the rows are copied.
        try (DataSet result = EasQueryHelper.queryEasData(dbLinkId, sql, null)) {
            if (result != null) {
                String[] fieldNames = result.getRowMeta().getFieldNames();
                while (result.hasNext()) {
                    Row next = result.next();
                    Map<String, Object> map = new HashMap<>(8);
                    // Every column of a row is copied into a map under its field name.
                    for (String fieldName : fieldNames) {
                        map.put(fieldName, next.get(fieldName));
                    }
                    resultList.add(map);
                }
            }
        }
        return resultList;
    }

    /**
     * 获取起始日期
     *
     * @param view
     * @return
     */
    public static String getStartDate(IFormView view) {
        Date date = (Date) view.getModel().getValue("begindate");
        if (CommonUtils.isNull(date)) {
            return "*";
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formats as year-month-day, or "*" when no date is set.
        return dateFormat.format(date);
    }

    private static Long getProjectId(IFormView view) {
        String project = view.getPageCache().get("existProject");
        // 0 means the page has not been saved as a project.
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }
        return Long.parseLong(project);
    }

    /**
     * 判断是否存在迁移执行中的非手工迁移方案，如果存在返回编码
     *
     * @param formId
     * @param dblinkDynObj
     * @return
     */
    public static String getMigratingProject(String formId, DynamicObject dblinkDynObj) {

        QFilter filter = new QFilter("dblink", "=", dblinkDynObj.getLong("id"));
        // Only projects on this data link in status "E" are examined.
        filter.and(new QFilter("projectstatus", "=", "E"));
        // Selecting entry fields flattens the result to one row per project entry.
        DynamicObjectCollection projectObjects = QueryServiceHelperUtils.query(formId,
                "number,treeentryentity,treeentryentity.executetype,treeentryentity.migratestatus", filter.toArray());

        StringBuilder numberBuilder = new StringBuilder();
        for (DynamicObject project : projectObjects) {
            String executeType = project.getString("treeentryentity.executetype");
            if ("2".equals(executeType)) { // 手工执行，跳过即可
                continue;
            }
            String migrateStatus = project.getString("treeentryentity.migratestatus");
            // 迁移执行中
            if ("B".equals(migrateStatus)) {
                // A project number is appended once per non-manual entry in status "B", so it can
                // repeat; each is followed by a full-width comma, including the last.
                numberBuilder.append(project.getString("number")).append("，");
            }
        }
        return numberBuilder.toString();
    }

    /**
     * 迁移范围设置组织、期间
     *
     * @param view
     */
    public static void setMigrationScopeControls(IFormView view) {
        String objectMapMapStr = (String) view.getPageCache().get("changeDataMark");
        // The objects come from the edit cache keys; an absent cache or "null" gives no objects.
        Map<Object, Map<String, String>> objectMapMap = CommonUtils.isNull(objectMapMapStr) || "null".equals(objectMapMapStr) ?
                new HashMap<>(8) : JSON.parseObject(objectMapMapStr, Map.class);
        List<Long> idList = new ArrayList<>(objectMapMap.size());
        for (Object id : objectMapMap.keySet()) {
            idList.add(Long.valueOf(String.valueOf(id)));
        }

        QFilter qFilter = new QFilter("id", "in", idList);
        String guideFormId = view.getModel().getDataEntityType().getName();
        DynamicObjectCollection migObjEntries = QueryServiceHelperUtils.query(
                MigrateUserGuideProjectHelper.getMigObjFormIdByUserGuide(guideFormId),
                "id,supportorgmig,supportperiodmig,datetype", qFilter.toArray());

        boolean orgVisible = false;
        boolean timeVisible = false;
        boolean isPeriod = false;
        // Any object supporting org migration shows the org field; any supporting period migration
        // shows the date field.
        for (DynamicObject migObj : migObjEntries) {
            boolean supportOrgMig = migObj.getBoolean("supportorgmig");
            boolean supportPeriodMig = migObj.getBoolean("supportperiodmig");

            if (supportOrgMig) {
                orgVisible = true;
            }
            if (supportPeriodMig) {
                timeVisible = true;
                // Date type "A" on a period-supporting object records "yes" in the datetype cache.
                if ("A".equals(migObj.getString("datetype"))) {
                    isPeriod = true;
                }
            }
            // The scan stops once both fields are visible.
            if (orgVisible && timeVisible) {
                break;
            }
        }

        view.setVisible(orgVisible, new String[]{"easorgrangef7"});
        view.setVisible(timeVisible, new String[]{"begindate"});
        view.getPageCache().put("datetype", isPeriod ? "yes" : "no");
        // Without org support both the org range and the start date are cleared, even when the
        // date field stays visible.
        if (!orgVisible) {
            IDataModel model = view.getModel();
            model.setValue("easorgrangef7", null);
            model.setValue("begindate", "");
        }
        view.updateView("easorgrangef7");
        view.updateView("begindate");
    }

    /**
     * 设置迁移检查页签统计信息
     *
     * @param view
     */
    public static void setMigCountData(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("checktreeentryentity");
        int allNum = 0;
        int waitNum = 0;
        int inProgressNum = 0;
        int passNum = 0;
        // checkstatus must be non-null on every row for the switch.
        if (!CommonUtils.isNull(entryEntity)) {
            allNum = entryEntity.size();
            for (DynamicObject entry : entryEntity) {
                String checkStatus = entry.getString("checkstatus");
                // "B" counts as in progress, "D" and "E" as passed and all others as waiting.
                // Example: A, B, D, C give 4 total, 2 waiting, 1 in progress and 1 passed.
                switch (checkStatus) {
                    case "B":
                        inProgressNum++;
                        break;
                    case "D":
                    case "E":
                        passNum++;
                        break;
                    default:
                        waitNum++;
                        break;
                }
            }
        }
        model.setValue("allnum", String.valueOf(allNum));
        model.setValue("waitnum", String.valueOf(waitNum));
        model.setValue("inprogressnum", String.valueOf(inProgressNum));
        model.setValue("passnum", String.valueOf(passNum));
    }

    /**
     * 设置迁移执行页签统计信息
     *
     * @param view
     */
    public static void setExecCountData(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model
                .getEntryEntity("migtreeentryentity");
        int allNum = 0;
        int waitNum = 0;
        int inProgressNum = 0;
        int passNum = 0;
        if (!CommonUtils.isNull(entryEntity)) {
            allNum = entryEntity.size();
            for (DynamicObject entry : entryEntity) {
                String checkStatus = entry.getString("migratestatus");
                // "B" counts as in progress, "C" and "G" as passed and all others as waiting.
                switch (checkStatus) {
                    case "B":
                        inProgressNum++;
                        break;
                    case "C":
                    case "G":
                        passNum++;
                        break;
                    default:
                        waitNum++;
                        break;
                }
            }
        }
        model.setValue("allnum", String.valueOf(allNum));
        model.setValue("waitnum", String.valueOf(waitNum));
        model.setValue("inprogressnum", String.valueOf(inProgressNum));
        model.setValue("passnum", String.valueOf(passNum));
    }

    /**
     * 调用相关方法，数据改变时使用视图卡顿，需要限制调用频率
     *
     * @param view
     * @param methodName
     * @param duration
     */
    public static void tryCallMethod(IFormView view, String methodName, long duration) {
        // Calls are throttled by the time stored in the page cache.
        long currentTime = System.currentTimeMillis();
        Object lastCallTimeObj = view.getPageCache().get("lastCallTime");
        long lastCallTime = 0;
        if (lastCallTimeObj != null) {
            String tempTime = (String) lastCallTimeObj;
            lastCallTime = Long.parseLong(tempTime);
        } else {
            // The first call only stores the current time; with a positive duration nothing runs
            // until later.
            lastCallTime = currentTime;
            view.getPageCache().put("lastCallTime", String.valueOf(currentTime));
        }

        // Example: duration 2000, stored time 5000; a call at 6500 does nothing, a call at 7200
        // runs and stores 7200.
        if (currentTime - lastCallTime >= duration) {
            if ("setExecCountData".equals(methodName)) {
                setExecCountData(view);
            } else if ("setMigCountData".equals(methodName)) {
                setMigCountData(view);
            }
            view.getPageCache().put("lastCallTime", String.valueOf(currentTime));
        }
    }

    /**
     * 读取配置界面的数据源连接配置连接系统，是否与集成云-数据源中的连接系统相同
     *
     * @param view
     * @param operationName
     * @return
     */
    public static boolean verifyConnectConfigIsDiff(IFormView view, String operationName) {
        IDataModel model = view.getModel();
        String guideFormId = view.getModel().getDataEntityType().getName();

        String isCheck = view.getPageCache().get("check_conn_config_diff");
        // A cached "yes" skips the check entirely.
        if ("yes".equals(isCheck)) {
            return false;
        }

        // 迁移导航，对应连接配置中的数据源信息
        String dataSourceNum = "";
        String formName = String.valueOf(view.getModel().getDataEntityType().getDisplayName());
        // 连接配置中，连接系统信息
        String linkNum = (String) model.getValue("linknumber");
        // 数据源中，连接系统信息
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                dataSourceNum = "KDEAS850";
                break;
            case "dmw_migrateuserguide_nc":
                dataSourceNum = "KDNC65";
                break;
            case "dmw_migrateuserguide_ecc":
                dataSourceNum = "KDECC6";
                break;
            default:
                break;
        }

        QFilter qFilter = new QFilter("number", "=", dataSourceNum);
        DynamicObjectCollection dataSourceArray = QueryServiceHelperUtils.query(
                "isc_data_source",
                "id,number,name,dblink,dblink.number", qFilter.toArray());

        // 只校验第一条数据源
        if (dataSourceArray == null || dataSourceArray.size() < 1) {
            // No data source means no comparison, so false is returned.
            return false;
        }

        // Only the first matching data source is compared.
        String sourceLinkNum = dataSourceArray.get(0).getString("dblink.number");

        // The guide's link number must be non-null for the comparison.
        boolean isDiff = !linkNum.equals(sourceLinkNum);

        if (isDiff) {
            String msg = String.format(ResManager.loadKDString(
                    "当前使用的集成云“%1$s”的数据源中的系统连接与%2$s的连接系统不一致，"
                            + "将按照“%3$s”数据源绑定的系统连接“%4$s”执行，是否继续?",
                    "MigrateUserGuideProjectHelper_17", "imsc-dmw-platform", new Object[0]),
                    dataSourceNum, formName, dataSourceNum, sourceLinkNum);

            // On a difference a yes/no confirm is shown with the operation name as callback id;
            // the method returns true so the caller waits for the answer.
            view.showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(operationName));
        }
        return isDiff;
    }

    /**
     * 校验字符串是否为数字类型
     *
     * @param str "1"
     * @return boolean
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional fraction. Example: "-3.5" passes;
        // "+1", ".5" and "1e3" fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * 判断字符串是否满足要求的日期格式
     *
     * @param date [年]/[月]/[日]
     * @return boolean
     */
    public static boolean isDateFormatValid(String date) {

        // Checks only the shape: four-digit year and one- or two-digit month and day separated by
        // "/", so month 13 still passes while dashes fail.
        String regex = "^\\d{4}/\\d{1,2}/\\d{1,2}$";  // 定义正则表达式

        return Pattern.matches(regex, date);
    }


}
