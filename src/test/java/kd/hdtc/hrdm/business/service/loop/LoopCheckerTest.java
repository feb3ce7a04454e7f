package kd.hdtc.hrdm.business.service.loop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

class LoopCheckerTest {

    @Test
    void nodesOnALoopAreFound() {
        LoopChecker checker = new LoopChecker();
        boolean loop = checker.checkLoop(Arrays.asList(new Node("A", ""), new Node("B", "A"), new Node("C", "B"),
                new Node("B", "C"), new Node("D", "C")));

        assertTrue(loop);
        Set<String> ids = checker.getLoopNodeSet().stream().map(LinkedNode::getId).collect(Collectors.toSet());
        assertEquals(ImmutableSet.of("B", "C"), ids);
    }

    @Test
    void aTreeHasNoLoop() {
        LoopChecker checker = new LoopChecker();
        assertFalse(checker.checkLoop(Arrays.asList(new Node("A", ""), new Node("B", "A"), new Node("C", "A"),
                new Node("D", "B"))));
        assertTrue(checker.getLoopNodeSet().isEmpty());
    }
}
