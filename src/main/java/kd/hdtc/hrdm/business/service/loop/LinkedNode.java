/*
 * Contract for loop checking: an id, its parent's id, and a settable predecessor link.
 */
package kd.hdtc.hrdm.business.service.loop;

/**
 * 节点接口，需要校验是否有循环的节点需要实现此接口
 */
public interface LinkedNode {

    String getId();

    String getParentId();

    void setPreNode(LinkedNode preNode);

    LinkedNode getPreNode();
}
