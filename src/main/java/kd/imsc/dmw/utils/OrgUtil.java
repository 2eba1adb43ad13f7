/*
 * Marks every organization in a given organization view as a control unit. It collects the view's
 * root node and each node returned as a tree child, each together with all its descendants. It
 * then builds one OrgParam per collected node, carrying its parent id and an isctrlunit property
 * under the view number, and saves them all in one addOrUpdate call.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具类
 *
 */
public class OrgUtil {

	/**
	 * The returned number is the count of OrgParam entries sent to addOrUpdate, not a count read
	 * back from the service.
	 */
	public static int setOrgCtrlByNumber(String ctrlNum) {
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(ctrlNum);
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		List<TreeNode> allNodelist = new ArrayList<>(16);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		getChildrenNodeList(rootNode, allNodelist);
		List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
		for (TreeNode treeNode : allChildOrgNodeList) {
			getChildrenNodeList(treeNode, allNodelist);
		}
		List<OrgParam> orgParamList = new ArrayList<>(allNodelist.size());
		for (TreeNode node : allNodelist) {
			OrgParam orgParam = new OrgParam();
			orgParamList.add(orgParam);
			orgParam.setId(Long.parseLong(node.getId()));
			// A blank parent id becomes 0L. Node ids must be numeric strings, or Long.parseLong
			// throws NumberFormatException.
			long parentId = 0L;
			if (StringUtils.isNotBlank(node.getParentid())) {
				parentId = Long.parseLong(node.getParentid());
			}
			TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
			orgParam.setMultiViewMap(multiViewMap);
			OrgDutyView orgDutyView = new OrgDutyView(parentId);
			// 控制单元
			Map<String, Object> propertyMap = new HashMap<>(1);
                    propertyMap.put("isctrlunit", "1");
			orgDutyView.setPropertyMap(propertyMap);
			multiViewMap.put(ctrlNum, orgDutyView);
		}
		OrgUnitServiceHelper.addOrUpdate(orgParamList);
		return orgParamList.size();
	}

	/**
	 * Walks depth-first in pre-order, so each node is added before its children; a null node adds
	 * nothing.
	 */
	private static void getChildrenNodeList(TreeNode node, List<TreeNode> list) {
		if (node == null) {
			return;
		}
		list.add(node);

		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		children.forEach(child -> getChildrenNodeList(child, list));
	}


}
