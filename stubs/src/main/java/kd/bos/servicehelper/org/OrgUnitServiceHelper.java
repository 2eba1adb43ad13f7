package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's org service. The root org has the id of the system property
 * {@code platform.rootorg.id} (default 100000, the platform's). The org views are rows of the
 * stand-in entity {@code bos_org_structure}: view number, org, parent org (none for the view's
 * root) and the org's properties there.
 */
public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return Long.getLong("platform.rootorg.id", 100000L);
    }

    /** The view's root node, with all its descendants. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        for (DynamicObject row : rows(param.getOrgViewNumber())) {
            if (row.getLong("parent") == 0L) {
                return node(row, rows(param.getOrgViewNumber()));
            }
        }
        return null;
    }

    /** The child nodes of the view's root, each with all its descendants. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        TreeNode root = getTreeRootNodeById(param);
        return root == null || root.getChildren() == null ? new ArrayList<>() : root.getChildren();
    }

    /** Places each org in the views of its map (parent and properties), adding or replacing rows. */
    public static void addOrUpdate(List<OrgParam> orgParams) {
        for (OrgParam orgParam : orgParams) {
            for (Map.Entry<String, OrgDutyView> view : orgParam.getMultiViewMap().entrySet()) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_org_structure",
                        "id,view,org,parent,isctrlunit", new QFilter[]{new QFilter("view", "=", view.getKey()),
                                new QFilter("org", "=", orgParam.getId())});
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
                    row.set("view", view.getKey());
                    row.set("org", orgParam.getId());
                }
                row.set("parent", view.getValue().getParentId());
                Map<String, Object> properties = view.getValue().getPropertyMap();
                if (properties != null && properties.containsKey("isctrlunit")) {
                    row.set("isctrlunit", properties.get("isctrlunit"));
                }
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }

    private static List<DynamicObject> rows(String view) {
        return QueryServiceHelper.query("bos_org_structure", "org,org.name,parent",
                new QFilter[]{new QFilter("view", "=", view)});
    }

    private static TreeNode node(DynamicObject row, List<DynamicObject> rows) {
        long parent = row.getLong("parent");
        TreeNode node = new TreeNode(parent == 0L ? "" : String.valueOf(parent), row.getString("org"),
                row.getString("org.name"));
        for (DynamicObject child : rows) {
            if (child.getLong("parent") == row.getLong("org")) {
                if (node.getChildren() == null) {
                    node.setChildren(new ArrayList<>());
                }
                node.getChildren().add(node(child, rows));
            }
        }
        return node;
    }
}
