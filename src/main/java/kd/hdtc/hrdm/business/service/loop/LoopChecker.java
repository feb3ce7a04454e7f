/*
 * Runs GraphLoopNodeCheck.findLoopNode over a node list, logs the elapsed time, and keeps the
 * found loop nodes for reading through getLoopNodeSet.
 */
package kd.hdtc.hrdm.business.service.loop;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 循环检查器，判断linknode是否有循环引用
 */
public class LoopChecker {

    private final static Log LOG = LogFactory.getLog(LoopChecker.class);

    /**
     * Empty until checkLoop runs; each call replaces it with that call's result.
     */
    private Set<? extends LinkedNode> loopNodeSet = new HashSet<>();

    /**
     * 检查节点是否有循环,并找出所有循环节点
     *
     * @param list 节点数据
     * @return 判断数据是否有循环
     */
    public boolean checkLoop(List<? extends LinkedNode> list) {
        long timeStart = System.currentTimeMillis();
        loopNodeSet = GraphLoopNodeCheck.findLoopNode(list);
        LOG.info("check cost time: {}ms", System.currentTimeMillis() - timeStart);
        // True exactly when at least one node was found on a loop.
        return !loopNodeSet.isEmpty();
    }

    public Set<? extends LinkedNode> getLoopNodeSet() {
        return loopNodeSet;
    }

    public void setLoopNodeSet(Set<? extends LinkedNode> loopNodeSet) {
        this.loopNodeSet = loopNodeSet;
    }
}
