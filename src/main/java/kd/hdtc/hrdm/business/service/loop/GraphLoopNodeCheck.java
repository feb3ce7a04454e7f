/*
 * Finds loops in parent-child links using a directed graph with an edge from each parent id to its
 * child id. findLoopTopNodeMap repeatedly drops nodes without incoming edges and takes as loop
 * keys those still having incoming edges on a second visit. For each key it then walks successors
 * in an unaltered copy to build Node objects along the loop. findLoopNode links those by id and
 * parent id, and it returns every node whose predecessor chain runs into a repeat.
 */
package kd.hdtc.hrdm.business.service.loop;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 使用图算法判断是否有循环。
 */
public class GraphLoopNodeCheck {

    private static Log LOG = LogFactory.getLog(GraphLoopNodeCheck.class);

    /**
     * 找到循环节点并返回map
     *
     * @param list linkedNode数据
     * @return 循环节点
     */
    public static Map<String, List<Node>> findLoopTopNodeMap(List<? extends LinkedNode> list) {
        // 1. 将列表转换为邻接表表示的图
        MutableGraph<String> graph = buildGraph(list);
        // getLoopNode removes nodes from graph while it works, so the copy keeps every edge for
        // tracing the loops afterwards.
        Graph<String> graphCopy = Graphs.copyOf(graph);
        // 2. 根据入度为0得到循环的节点
        Queue<String> loopQueue = getLoopNode(graph);

        Map<String, List<Node>> nodeMap = Maps.newHashMap();
        addTreeNodeList(loopQueue, graphCopy, nodeMap);
        LOG.info("node map info : {}", nodeMap);
        return nodeMap;
    }

    /**
     * With edges A→B, B→C, C→B, A is dropped first; B and C are each requeued once. B, seen again
     * still fed by C, becomes a loop key and is removed, which leaves C free to drop. The result
     * is [B].
     */
    private static Queue<String> getLoopNode(MutableGraph<String> graph) {
        Queue<String> loopQueue = Lists.newLinkedList();
        Queue<String> visited = Lists.newLinkedList();
        Queue<String> topQueue = Lists.newLinkedList();
        Queue<String> nodeQueue = Lists.newLinkedList();
        nodeQueue.addAll(graph.nodes());
        while (!nodeQueue.isEmpty()) {
            String node = nodeQueue.poll();
            if (graph.inDegree(node) == 0) {
                graph.removeNode(node);
                topQueue.offer(node);
                visited.clear();
                continue;
            }
            // A node with incoming edges goes to the back of the queue; it is seen again only after
            // a full round without any removal.
            nodeQueue.offer(node);
            if (!visited.contains(node)) {
                visited.offer(node);
                continue;
            }
            // Removing the node from the graph lowers the in-degree of its successors so the rest
            // can drain.
            nodeQueue.remove(node);
            graph.removeNode(node);
            loopQueue.add(node);
        }
        return loopQueue;
    }

    /**
     * 找到循环节点并返回
     *
     * @param list linkedNode数据
     * @return 循环节点
     */
    public static Set<Node> findLoopNode(List<? extends LinkedNode> list) {
        Set<Node> nodeSet = Sets.newHashSet();
        List<Node> nodeList = Lists.newArrayList();

        Map<String, List<Node>> loopTopNodeMap = findLoopTopNodeMap(list);
        // 找到循环节点
        loopTopNodeMap.forEach((key, value) -> {
            Map<String, Node> nodeMap = value.stream()
                    .collect(Collectors.toMap(Node::getId, Function.identity(), (node1, node2) -> node2));
            for (int index = 0; index < value.size(); index++) {
                Node node = value.get(index);
                // Links each Node to the one in the same list whose id is its parent id; without a
                // match the predecessor is null and the chain ends there.
                node.setPreNode(nodeMap.get(node.getParentId()));
            }
            for (Node node : value) {
                // 已经找到循环，继续找循环下的节点
                List<Node> subNodeList = Lists.newArrayList();
                Set<Node> subNodeSet = Sets.newHashSet();
                // nodeSet is shared across all loop keys, so nodes already reported are not
                // collected again.
                if (findLoopNodeByLinkedNode(node, subNodeList, subNodeSet, nodeSet)) {
                    nodeList.addAll(subNodeList);
                    nodeSet.addAll(subNodeList);
                }
            }
        });
        LOG.info("loop node info: {}", nodeList);
        return nodeSet;
    }

    /**
     * @param node  linkedNode
     * @param subNodeList list
     * @param subNodeSet set
     * @param nodeSet nodeSet
     * @return 是否有循环
     */
    private static boolean findLoopNodeByLinkedNode(LinkedNode node, List<Node> subNodeList, Set<Node> subNodeSet,
                                                    Set<Node> nodeSet) {
        // An already reported node or a null predecessor ends the chain without a loop; reaching a
        // node already on this chain means it loops.
        if (nodeSet.contains(node)) {
            return false;
        }
        if (Objects.isNull(node)) {
            return false;
        }

        if (subNodeSet.contains(node)) {
            return true;
        }
        subNodeList.add((Node) node);
        subNodeSet.add((Node) node);
        return findLoopNodeByLinkedNode(node.getPreNode(), subNodeList, subNodeSet, nodeSet);
    }

    /**
     * 为每一个节点构建树路径
     *
     * @param loopQueue 循环节点
     * @param graphCopy 邻接表
     * @param nodeMap   循环节点
     */
    private static void addTreeNodeList(Queue<String> loopQueue, Graph<String> graphCopy,
                                        Map<String, List<Node>> nodeMap) {
        while (!loopQueue.isEmpty()) {
            String node = loopQueue.poll();
            ArrayList<Node> nodeList = Lists.newArrayList();
            addLinkedNodeList(node, node, graphCopy, nodeList, Sets.newHashSet());
            nodeMap.put(node, nodeList);
        }
    }

    /**
     * @param key       循环节点
     * @param node      当前节点
     * @param graphCopy 邻接表
     * @param list      前驱节点路径
     * @param nodeSet   已发现的节点
     * @return 是否有循环
     */
    private static boolean addLinkedNodeList(String key, String node, Graph<String> graphCopy,
                                             List<Node> list, Set<String> nodeSet) {
        // Only a return to the key closes its loop; any other node seen before is not searched again.
        if (nodeSet.contains(node)) {
            return node.equals(key);
        }
        Set<String> successors = graphCopy.successors(node);
        if (successors.isEmpty()) {
            return false;
        }
        for (String successor : successors) {
            nodeSet.add(node);
            if (addLinkedNodeList(key, successor, graphCopy, list, nodeSet)) {
                // Entries are added while unwinding, so for B→C→B the list holds Node(C, B) then
                // Node(B, C).
                list.add(new Node(node, successor));
                return true;
            }
        }
        return false;
    }

    /**
     * 为传入的节点列表构建有向图
     *
     * @param list 边的集合
     * @return 图
     */
    private static MutableGraph<String> buildGraph(List<? extends LinkedNode> list) {
        // Self loops are allowed, so a record naming itself as parent keeps an incoming edge and
        // is never dropped as a start node.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(true).build();
        list.forEach(it -> {
            // A record with an empty parent id adds no edge, and it adds no node unless another
            // record names it as parent.
            if (StringUtils.isNotEmpty(it.getParentId())) { // 可能为第一级，不需要考虑
                graph.putEdge(it.getParentId(), it.getId());
            }
        });
        return graph;
    }

}
