/*
 * Builds the "all" catalogue tree: one root, one child node per HR business field, and under each
 * field the business sub-areas whose group id matches that field's id. loadAllTreeNodes reads the
 * fields and initTree reads all sub-areas once, grouping them by group id. reBuildTree then links
 * each node to its parent through a map keyed by node id. Each node id is its parent's id plus
 * "#", a level sign and the record id, so every id encodes its full path.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.bizsubarea.ICommLeftTreeDomainService;
import kd.hdtc.hrdm.business.domain.bizsubarea.entity.IBizSubAreaEntityService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @Description: 全部目录树构建
 */
public class CommLeftTreeDomainServiceImpl implements ICommLeftTreeDomainService {

	private IBizSubAreaEntityService bizSubAreaEntityService = ServiceFactory.getService(IBizSubAreaEntityService.class);

	@Override
	public TreeNode loadAllTreeNodes() {
		// Fixed root id; every other node id starts with this prefix.
		String rootID = "01010";
		TreeNode root = new TreeNode("", rootID, ResManager.loadKDString("全部", "CommLeftTreeDomainServiceImpl_0", "hdtc-hrdm-formplugin", new Object[0]));
		root.setIsOpened(Boolean.TRUE);

		DynamicObject[] hrbusinessfieldDyns = bizSubAreaEntityService.getHrBusinessField();
		// With no business fields the tree is the root alone, and no sub-areas are queried.
		if(!HRArrayUtils.isEmpty(hrbusinessfieldDyns)) {
			initTree(rootID, root, hrbusinessfieldDyns);
		}
		return root;
	}

	private void initTree(String rootID, TreeNode root, DynamicObject[] hrbusinessfieldDyns) {
		// Every sub-area is loaded once, and the loop then looks up each field's list instead of
		// querying per field.
		Map<Long, List<DynamicObject>> subAreaMap = getBizSubAreaMap();
		HashMap<String, TreeNode> treeMaps = new HashMap<>();
		treeMaps.put(rootID, root);
		StringBuilder parentIdBuilder = new StringBuilder();

		for(DynamicObject hrbusinessfieldDyn : hrbusinessfieldDyns){
			// Sign "1" marks a field node, so field 5 gets id "01010#15" under the root.
			reBuildTree(treeMaps, rootID, "1", hrbusinessfieldDyn);

			// Rebuilds the same id the field node just received, so its sub-areas attach to it;
			// sub-area 7 of field 5 becomes "01010#15#27".
			parentIdBuilder
					.append(rootID).append("#")
					.append("1").append(hrbusinessfieldDyn.getLong("id"));
			List<DynamicObject> bizSubAreaList = subAreaMap.get(hrbusinessfieldDyn.getLong("id"));
			// Sub-areas whose group matches no loaded field are never placed in the tree.
			if(!CollectionUtils.isEmpty(bizSubAreaList)){
				for (DynamicObject bizSubAreaDyn : bizSubAreaList) {
					reBuildTree(treeMaps, parentIdBuilder.toString(), "2", bizSubAreaDyn);
				}
			}

			// Clears the builder so the next field's parent id does not carry this one's text.
			parentIdBuilder.setLength(0);
		}
	}

	private Map<Long, List<DynamicObject>> getBizSubAreaMap() {
		DynamicObject[] bizSubAreaDyns = bizSubAreaEntityService.getSubBizAreaCol();
		return getBizSubAreaMap(bizSubAreaDyns);
	}

	private Map<Long, List<DynamicObject>> getBizSubAreaMap(DynamicObject[] bizSubAreaDyns) {
		// Groups sub-areas by the id of their group, which is a business field, keeping the
		// query's order within each list.
		return Arrays.stream(bizSubAreaDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("group.id")));
	}

	private void reBuildTree(HashMap<String, TreeNode> treeMaps, String parentId, String sign, DynamicObject dy) {
		String id = parentId + "#" + sign + dy.getLong("id");
		// The level sign keeps a field and a sub-area with the same record id from colliding in
		// the map; an id already present reuses its existing node.
		TreeNode treeNode = treeMaps.computeIfAbsent(id, k -> new TreeNode(parentId, id, dy.getString("name")));
		TreeNode parentNode = treeMaps.get(parentId);
		if(!HRObjectUtils.isEmpty(parentNode)){
			parentNode.addChild(treeNode);
		}
	}
}
