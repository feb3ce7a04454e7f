/*
 * Add and remove return a handle so calls can chain; addOtherInfo does nothing unless overridden.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.List;

public interface NodeHandle {
    NodeHandle addNode(List<String> nodeList);

    NodeHandle removeNode(List<String> nodeList);

    default void addOtherInfo() {}
}
