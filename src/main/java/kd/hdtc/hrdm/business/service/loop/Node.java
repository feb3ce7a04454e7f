/*
 * A node of a found loop: its parent's id, its id and the predecessor it is linked to. The
 * constructor takes the parent first, as GraphLoopNodeCheck passes an edge's ends. Two nodes
 * are equal when id and parent id are equal; the predecessor takes no part in equality, hashing
 * or the text form, since the links of a loop run in a circle.
 */
package kd.hdtc.hrdm.business.service.loop;

import java.util.Objects;

/**
 * 循环校验节点
 */
public class Node implements LinkedNode {

    private final String id;

    private final String parentId;

    private LinkedNode preNode;

    public Node(String parentId, String id) {
        this.id = id;
        this.parentId = parentId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setPreNode(LinkedNode preNode) {
        this.preNode = preNode;
    }

    @Override
    public LinkedNode getPreNode() {
        return preNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Node)) {
            return false;
        }
        Node node = (Node) o;
        return Objects.equals(id, node.id) && Objects.equals(parentId, node.parentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId);
    }

    /**
     * Only the own ids, e.g. "Node{id=B, parentId=C}".
     */
    @Override
    public String toString() {
        return "Node{id=" + id + ", parentId=" + parentId + "}";
    }
}
