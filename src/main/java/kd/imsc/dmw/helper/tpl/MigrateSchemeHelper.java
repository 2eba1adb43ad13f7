/*
 * Builds and drives a tree of migration modules and objects on a scheme form and turns the checked
 * nodes into the scheme's entry. The suffix of the form's entity name chooses which object and
 * module entities are queried. initTree builds the tree and saves it in the page cache, so it must
 * run first. Every other method parses a fresh copy from the cache and writes it back when node
 * state changes. buildTreeEntityByNode rebuilds the entry rows with default and execution sort
 * numbers.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;

/**
 * The migration object tree of a migration scheme form (dmw_migratescheme_eas, _nc, _ecc) and the
 * scheme's object entry built from it. The tree has the root "0", the modules (by their parent)
 * and under them the objects of the scheme's migration modes; node ids are the data ids. The
 * whole tree is kept as JSON in the page cache under the tree's key.
 */
public class MigrateSchemeHelper {

    /**
     * Serves both as the tree control's key and as the page-cache key of the saved tree.
     */
    private static final String TREE_VIEWAP = "treeviewap";

    private static final String ENTRY = "treeentryentity";

    private static final String ROOT_ID = "0";

    private final IFormView view;

    public MigrateSchemeHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Builds the tree anew from the enabled modules and the enabled, audited objects that support
     * every mode of the scheme; modules without objects under them are left out.
     */
    public void initTree() {
        String suffix = getFormSuffix();
        // The mode field is a multi-select combo; its value is split into the set of chosen modes.
        Set<String> modes = DynamicObjectUtils.getMulcomboSet((String) view.getModel().getValue("migrationmodel"));
        QFilter objectFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        // Each chosen mode narrows the objects to those flagged for it: choosing both A and B
        // keeps only objects that support both.
        if (modes.contains("A")) {
            objectFilter.and("issupportinit", "=", Boolean.TRUE);
        }
        if (modes.contains("B")) {
            objectFilter.and("issupportall", "=", Boolean.TRUE);
        }
        // Rows come sorted by sortnum, so objects and modules are added under their parents in
        // that order.
        DynamicObjectCollection objects = QueryServiceHelper.query("dmw_migrateobject_" + suffix,
                "id,name,group,sortnum", objectFilter.toArray(), "sortnum");
        DynamicObjectCollection modules = QueryServiceHelper.query("dmw_migratemodule_" + suffix,
                "id,name,parent,sortnum", QFilterUtils.getEnableQFilter().toArray(), "sortnum");
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "MigrateSchemeHelper_0",
                "imsc-dmw-platform"));
        // Top-level modules are those whose parent is 0.
        addModuleNodes(root, 0L, modules, objects);

        TreeView treeView = view.getControl(TREE_VIEWAP);
        // Old nodes are cleared first so a rebuild does not add a second tree.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.expand(ROOT_ID);
        // Saved so later calls find the tree in the cache.
        saveRootNode(root);
    }

    /**
     * Checks exactly these nodes (those in the tree), disables the lock ones, and moves the focus
     * to focusNodeId when it is given.
     */
    public void checkNodeByDmwObject(Collection<String> checkedNodeIds, Collection<String> lockNodeIds,
                                     String focusNodeId) {
        TreeView treeView = view.getControl(TREE_VIEWAP);
        // A new copy parsed from the cache; changes to its nodes stay local until saved back.
        TreeNode root = getRootNode(view);
        // Unchecking everything first makes the checked set exactly the given ids.
        treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        // Ids that are not in the tree are dropped.
        treeView.checkNodes(checkedNodeIds.stream().filter(id -> root.getTreeNode(id) != null)
                .collect(Collectors.toList()));
        // Saving is needed only here, because disabling changes the cached nodes while checks live
        // in the tree state.
        if (!lockNodeIds.isEmpty()) {
            lockNodeIds.stream().map(root::getTreeNode).filter(node -> node != null)
                    .forEach(node -> node.setDisabled(true));
            treeView.updateNode(root);
            saveRootNode(root);
        }
        TreeNode focusNode = focusNodeId == null ? null : root.getTreeNode(focusNodeId);
        if (focusNode != null) {
            treeView.focusNode(focusNode);
            // Expanding the parent makes the focused node visible.
            treeView.expand(focusNode.getParentid());
        }
    }

    /**
     * Disables every node of the tree.
     */
    public void lockAllNode() {
        TreeNode root = getRootNode(view);
        // The changes apply to this copy; updateNode shows them and saveRootNode keeps them.
        setTreeEnable(root);
        TreeView treeView = view.getControl(TREE_VIEWAP);
        treeView.updateNode(root);
        saveRootNode(root);
    }

    /**
     * Disables the node and all nodes under it (the caller shows the node anew).
     */
    public void setTreeEnable(TreeNode node) {
        node.setDisabled(true);
        // A node may have no child list at all.
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::setTreeEnable);
        }
    }

    /**
     * Moves the focus to the first node whose text contains the text, and opens its parents.
     */
    public void serch(String text) {
        // Blank text does nothing and shows no tip.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        List<TreeNode> path = new ArrayList<>(8);
        if (!findPath(getRootNode(view), text.trim(), path)) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的迁移对象。", "MigrateSchemeHelper_1",
                    "imsc-dmw-platform"));
            return;
        }
        TreeView treeView = view.getControl(TREE_VIEWAP);
        // Every node on the path except the match is expanded, root first: a match under a module
        // gives the path root, module, object, which expands root and module.
        for (int i = 0; i < path.size() - 1; i++) {
            treeView.expand(path.get(i).getId());
        }
        treeView.focusNode(path.get(path.size() - 1));
    }

    /**
     * Rebuilds the object entry from the checked nodes: one row per checked object, ordered by
     * default sort number. A row of an object already in the entry keeps its execution sort
     * number; a new one gets the default number (module sort number, ".", object sort number in
     * three digits) and no execution number.
     */
    public void buildTreeEntityByNode(List<String> nodeIds) {
        String suffix = getFormSuffix();
        // Node ids arrive as strings and may include the root and module ids; the query below
        // keeps only ids that have object rows.
        Set<Long> ids = nodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection objects = QueryServiceHelper.query("dmw_migrateobject_" + suffix,
                "id,group,sortnum", new QFilter("id", "in", ids).toArray());
        Set<Long> moduleIds = objects.stream().map(obj -> obj.getLong("group")).collect(Collectors.toSet());
        Map<Long, String> moduleSortNums = new HashMap<>(8);
        // Sort numbers are read only for the modules of the chosen objects.
        QueryServiceHelper.query("dmw_migratemodule_" + suffix, "id,sortnum", new QFilter("id", "in", moduleIds).toArray())
                .forEach(module -> moduleSortNums.put(module.getLong("id"), module.getString("sortnum")));

        IDataModel model = view.getModel();
        // Execution sort numbers of the current rows are collected before the entry is cleared
        // below.
        Map<Long, Integer> oldExecNums = new HashMap<>(16);
        for (DynamicObject entry : model.getEntryEntity(ENTRY)) {
            long objId = DynamicObjectUtils.getPkValue(entry.getDynamicObject("migrateobject"));
            oldExecNums.put(objId, entry.getInt("sortnumexec"));
        }
        Map<Long, String> defNums = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            // Module sortnum "3" and object sortnum "5" give "3.005".
            defNums.put(obj.getLong("id"), moduleSortNums.get(obj.getLong("group")) + "."
                    + getThreeDigit(new StringBuilder(obj.getString("sortnum"))));
        }
        List<Long> objIds = new ArrayList<>(defNums.keySet());
        // Compared as numbers, so "3.005" comes before "10.001", the reverse of text order.
        objIds.sort(Comparator.comparing(id -> new BigDecimal(defNums.get(id))));

        // The entry is emptied and refilled, so rows of unchecked objects disappear.
        model.deleteEntryData(ENTRY);
        for (Long objId : objIds) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("migrateobject", objId, row);
            model.setValue("sortnumdefault", defNums.get(objId), row);
            // An object not already in the entry gets 0 as its execution sort number.
            model.setValue("sortnumexec", oldExecNums.getOrDefault(objId, 0), row);
        }
        view.updateView(ENTRY);
    }

    /**
     * The sort number padded with leading zeros to three digits: "5" gives "005".
     */
    public String getThreeDigit(StringBuilder sortNum) {
        // Numbers of three or more digits are left as they are; the builder passed in is changed
        // in place.
        while (sortNum.length() < 3) {
            sortNum.insert(0, '0');
        }
        return sortNum.toString();
    }

    /**
     * The ids of all nodes of the tree, the root first.
     */
    public List<String> getNodeIds() {
        List<String> ids = new ArrayList<>(16);
        // Preorder: a node's id comes before the ids of its children.
        collectIds(getRootNode(view), ids);
        return ids;
    }

    /**
     * The node and the ids of all nodes under it.
     */
    public static List<String> getTreeChildIdList(IFormView view, String nodeId) {
        List<String> ids = new ArrayList<>(16);
        TreeNode node = getRootNode(view).getTreeNode(nodeId);
        // An id not found in the tree gives a list holding only that id.
        if (node == null) {
            ids.add(nodeId);
        } else {
            collectIds(node, ids);
        }
        return ids;
    }

    /**
     * The scheme form of a migration object form: dmw_migrateobject_eas gives dmw_migratescheme_eas.
     */
    public static String getSchemeFormIdByMigrateObject(String objectFormId) {
        // Every occurrence of "migrateobject" is replaced.
        return objectFormId.replace("migrateobject", "migratescheme");
    }

    private String getFormSuffix() {
        String formId = view.getModel().getDataEntity().getDataEntityType().getName();
        // Takes the text after the last underscore: "dmw_migratescheme_nc" gives "nc", and a name
        // without an underscore gives itself.
        return formId.substring(formId.lastIndexOf('_') + 1);
    }

    private static TreeNode getRootNode(IFormView view) {
        // Each call parses the cached JSON into a new tree, so changes to it do not reach the
        // cache on their own.
        return JSON.parseObject(view.getPageCache().get(TREE_VIEWAP), TreeNode.class);
    }

    private void saveRootNode(TreeNode root) {
        view.getPageCache().put(TREE_VIEWAP, JSON.toJSONString(root));
    }

    /**
     * Adds under the node the modules whose parent is parentId, each with its sub-modules and
     * objects; returns whether any was added.
     */
    private static boolean addModuleNodes(TreeNode node, long parentId, DynamicObjectCollection modules,
                                          DynamicObjectCollection objects) {
        boolean added = false;
        for (DynamicObject module : modules) {
            long moduleId = module.getLong("id");
            // The moduleId == parentId test stops a module that names itself as parent from
            // recursing into itself.
            if (module.getLong("parent") != parentId || moduleId == parentId) {
                continue;
            }
            TreeNode moduleNode = new TreeNode(node.getId(), String.valueOf(moduleId), module.getString("name"));
            // A module's sub-modules come before its own objects among its children.
            boolean hasChildren = addModuleNodes(moduleNode, moduleId, modules, objects);
            for (DynamicObject obj : objects) {
                // Objects whose module is not among the queried modules get no place in the tree.
                if (obj.getLong("group") == moduleId) {
                    moduleNode.addChild(new TreeNode(moduleNode.getId(), obj.getString("id"), obj.getString("name")));
                    hasChildren = true;
                }
            }
            // The module node is added only once something is under it, so empty branches are
            // dropped at every level.
            if (hasChildren) {
                node.addChild(moduleNode);
                added = true;
            }
        }
        return added;
    }

    private static void collectIds(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collectIds(child, ids));
        }
    }

    /**
     * Whether a node whose text contains the text is at or under node; if so, path holds the
     * nodes from node down to it.
     */
    private static boolean findPath(TreeNode node, String text, List<TreeNode> path) {
        path.add(node);
        // The root is never a match, even if its text contains the search text.
        if (node.getText() != null && node.getText().contains(text) && !ROOT_ID.equals(node.getId())) {
            return true;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                if (findPath(child, text, path)) {
                    return true;
                }
            }
        }
        // Backtracking: a node with no match at or below it is removed from the path before its
        // next sibling is tried.
        path.remove(path.size() - 1);
        return false;
    }
}
