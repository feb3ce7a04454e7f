/*
 * Supplies the left-side tree as one root TreeNode holding every node.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea;

import kd.bos.entity.tree.TreeNode;

public interface ICommLeftTreeDomainService {

    /**
     * 获取左侧树节点
     */
    TreeNode loadAllTreeNodes();

}
