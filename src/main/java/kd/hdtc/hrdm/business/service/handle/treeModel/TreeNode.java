/*
 * Holds a node's id, its own and parent keys, and initLayer, which TreeLayerCalculator writes
 * through the package-private field; initLayer stays 0 until computed.
 */
package kd.hdtc.hrdm.business.service.handle.treeModel;

/**
 * 树节点实体
 */
public class TreeNode {

    Long id;

    String curLayer; // 当前层级

    String parentLayer; // 父层级

    int initLayer;

    public TreeNode(Long id, String curLayer, String parentLayer) {
        this.id = id;
        this.curLayer = curLayer;
        this.parentLayer = parentLayer;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getInitLayer() {
        return initLayer;
    }
}
