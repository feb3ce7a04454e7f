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
        return new Node(parentId, id);
    }

    @Test
    void nodesOnALoopAreFoundAsGiven() {
        LoopChecker checker = new LoopChecker();
        boolean loop = checker.checkLoop(Arrays.asList(record("L1", "L3"), record("L2", "L1"), record("L3", "L2"),
                record("T", "L1")));

        assertTrue(loop);
        assertEquals(ImmutableSet.of(record("L1", "L3"), record("L2", "L1"), record("L3", "L2")),
                checker.getLoopNodeSet());
    }

    @Test
    void aTreeHasNoLoop() {
        LoopChecker checker = new LoopChecker();
        assertFalse(checker.checkLoop(Arrays.asList(record("A", ""), record("B", "A"), record("C", "A"),
                record("D", "B"))));
        assertTrue(checker.getLoopNodeSet().isEmpty());
    }
}
