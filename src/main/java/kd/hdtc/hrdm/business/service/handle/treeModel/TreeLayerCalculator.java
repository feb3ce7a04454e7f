/*
 * Assigns depth levels to a flat list of nodes linked by curLayer and parentLayer keys.
 * calculateTreeLayers indexes children by parentLayer and runs a depth-first search from every
 * node. That search throws IllegalArgumentException with the loop path when a key recurs on its
 * own path. Only then does a breadth-first pass from the roots set initLayer, so the nodes are
 * updated in place and the same list is returned.
 */
package kd.hdtc.hrdm.business.service.handle.treeModel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdm.common.constants.HRDMConstants;

/**
 * 树形结构计算
 */
public class TreeLayerCalculator {

    /**
     * 计算树层级（含循环检测）
     * @param nodes 树节点数据
     * @return 计算后的节点
     */
    public static List<TreeNode> calculateTreeLayers(List<TreeNode> nodes) {
        // 初始化数据结构
        Map<String, List<TreeNode>> childrenMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE); // parentLayer → children
        Set<String> allNodes = Sets.newHashSetWithExpectedSize(16);
        // 第一阶段：构建数据结构
        for (TreeNode node : nodes) {
            // 将节点加入父级的子节点列表
            childrenMap.computeIfAbsent(node.parentLayer, k -> new ArrayList<>()).add(node);
            // Collects every curLayer so roots can be recognised as nodes whose parentLayer is not
            // among them.
            allNodes.add(node.curLayer);
        }
        // 第二阶段：全局循环检测
        detectAllCycles(nodes, childrenMap);
        // 第三阶段：BFS计算初始层级
        calculateLayers(nodes, childrenMap, allNodes);
        return nodes;
    }

    // 全局循环检测
    private static void detectAllCycles(List<TreeNode> nodes, Map<String, List<TreeNode>> childrenMap) {
        // 对每个节点启动DFS
        for (TreeNode node : nodes) {
            // Each start node gets a fresh path; the search follows childrenMap from a key to the
            // nodes whose parentLayer equals it.
            detectCycleDFS(node.curLayer, childrenMap, new LinkedHashSet<>());
        }
    }

    // 深度优先遍历（带路径记录）
    private static void detectCycleDFS(String current, Map<String, List<TreeNode>> childrenMap,
                                       LinkedHashSet<String> path) {
        if (path.contains(current)) { // 循环检测
            List<String> cycle = new ArrayList<>(path);
            // Keeps the path from the repeated key onward. Path A, B, C reaching A again gives A,
            // B, C; A is appended and the list reversed to A, C, B, A for the message.
            cycle = cycle.subList(cycle.indexOf(current), cycle.size());
            cycle.add(current);
            Collections.reverse(cycle);
            throw new IllegalArgumentException(ResManager.loadKDString("检测到循环依赖，请修复数据后重新初始化，循环数据为: %1$s。",
                    "TreeLayerCalculator_0", "hdtc-hrdm-business",
                    new Object[]{cycle.stream().map(Object::toString).collect(Collectors.joining("→"))}));

        }
        path.add(current);
        if (childrenMap.containsKey(current)) {
            for (TreeNode child : childrenMap.get(current)) {
                detectCycleDFS(child.curLayer, childrenMap, path);
            }
        }
        // Removing the key on the way back lets it appear again on another branch without being
        // reported as a loop.
        path.remove(current);
    }

    // 广度优先计算层级
    private static void calculateLayers(List<TreeNode> nodes, Map<String, List<TreeNode>> childrenMap,
                                        Set<String> allNodes) {
        Queue<TreeNode> queue = new LinkedList<>();
        // 找到所有根节点（父节点不在树中）
        for (TreeNode node : nodes) {
            if (!allNodes.contains(node.parentLayer)) {
                node.initLayer = 1; // 根节点层级为1
                queue.offer(node);
            }
        }
        // BFS遍历计算层级
        while (!queue.isEmpty()) {
            TreeNode current = queue.poll();
            // 处理子节点
            if (childrenMap.containsKey(current.curLayer)) {
                for (TreeNode child : childrenMap.get(current.curLayer)) {
                    // A child's level is its parent's plus one, so root A, child B and grandchild
                    // C get 1, 2 and 3. The loop check that ran first ensures this queue drains.
                    child.initLayer = current.initLayer + 1;
                    queue.offer(child);
                }
            }
        }
    }
}
