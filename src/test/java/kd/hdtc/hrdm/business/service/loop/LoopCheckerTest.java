/*
 * Tests cycle detection over parent links with LoopChecker and GraphLoopNodeCheck. Nodes are built
 * through record(id, parentId), and the set asserts compare whole Node values, so they rely on
 * Node's equality.
 */
package kd.hdtc.hrdm.business.service.loop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

class LoopCheckerTest {

    // Node takes the parent id first.
    private static Node record(String id, String parentId) {
        // The arguments are swapped here so the lists read as (id, parent); for example,
        // record("L2", "L1") is node L2 under L1.
        return new Node(parentId, id);
    }

    @Test
    void nodesOnALoopAreFoundAsGiven() {
        LoopChecker checker = new LoopChecker();
        // The parents L1→L3→L2→L1 close a cycle. T hangs off L1 but is not part of it, so T is
        // left out of the loop set.
        boolean loop = checker.checkLoop(Arrays.asList(record("L1", "L3"), record("L2", "L1"), record("L3", "L2"),
                record("T", "L1")));

        assertTrue(loop);
        assertEquals(ImmutableSet.of(record("L1", "L3"), record("L2", "L1"), record("L3", "L2")),
                checker.getLoopNodeSet());
    }

    @Test
    void aTreeHasNoLoop() {
        LoopChecker checker = new LoopChecker();
        // A has an empty parent and is the root; with no cycle the loop set stays empty.
        assertFalse(checker.checkLoop(Arrays.asList(record("A", ""), record("B", "A"), record("C", "A"),
                record("D", "B"))));
        assertTrue(checker.getLoopNodeSet().isEmpty());
    }

    @Test
    void aLoopIsFoundPastOtherBranchesOfItsKey() {
        LoopChecker checker = new LoopChecker();
        // C has two parents, A and B, both under L1, which forms a two-node cycle with L2; only L1
        // and L2 are reported.
        assertTrue(checker.checkLoop(Arrays.asList(record("A", "L1"), record("B", "L1"), record("C", "A"),
                record("C", "B"), record("D", "C"), record("L2", "L1"), record("L1", "L2"))));
        assertEquals(ImmutableSet.of(record("L1", "L2"), record("L2", "L1")), checker.getLoopNodeSet());

        // The second call reuses the same checker; its list holds both the A–B cycle and the L1–L2
        // cycle, and the expected set is exactly those four nodes.
        checker.checkLoop(Arrays.asList(record("A", "L1"), record("B", "A"), record("A", "B"), record("L2", "L1"),
                record("L1", "L2")));
        assertEquals(ImmutableSet.of(record("L1", "L2"), record("L2", "L1"), record("A", "B"), record("B", "A")),
                checker.getLoopNodeSet());
    }

    @Test
    void aChainLeadingIntoALoopGivesNoLoopKey() {
        // L1 has two parents, C and L2. The chain A→B→C leads into the L1–L2 cycle but adds no
        // key, so only L1 is a key.
        assertEquals(ImmutableSet.of("L1"), GraphLoopNodeCheck.findLoopTopNodeMap(Arrays.asList(record("L1", "C"),
                record("L2", "L1"), record("L1", "L2"), record("C", "B"), record("B", "A"))).keySet());
    }
}
