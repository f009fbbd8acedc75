/*
 * Tests the consistent hash rings. MapHash is an in-memory storage ring: store maps each node to
 * its keys, and the constructor places 5000 keys with get. keySupplier hands out a node's keys,
 * transfer moves one key to another node, and clear records the node it was called with.
 * assertPlaced checks that every stored key sits under the node get now returns and that none are
 * lost, so tests call it after each add or delete.
 */
package shz.core.alg.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConsistentHashTest {
    /**
     * Keeps keys per node, as a caller's storage ring would.
     */
    static final class MapHash extends StorageConsistentHash {
        final Map<String, Set<String>> store = new HashMap<>();
        /**
         * Set by clear; the delete test expects the last node removed, D.
         */
        String cleared;

        MapHash(int num, String... nodes) {
            super(num);
            setNodes(new HashSet<>(Arrays.asList(nodes)));
            for (int i = 0; i < 5000; i++) {
                String key = "key" + i;
                store.computeIfAbsent(get(key), k -> new HashSet<>()).add(key);
            }
        }

        @Override
        protected void clear(String node) {
            cleared = node;
        }

        @Override
        protected Supplier<String> keySupplier(String node) {
            return keySupplier(node, k -> true);
        }

        @Override
        protected Supplier<String> keySupplier(String node, Predicate<String> keyFilter) {
            // Keys are copied into a list first, so transfer can remove from the node's set while
            // this supplier is still iterating.
            Iterator<String> keys = store.getOrDefault(node, Collections.emptySet()).stream().filter(keyFilter)
                    .collect(Collectors.toList()).iterator();
            // Null tells the caller there are no more keys.
            return () -> keys.hasNext() ? keys.next() : null;
        }

        @Override
        protected void transfer(String node, String key, String nextNode) {
            store.get(node).remove(key);
            store.computeIfAbsent(nextNode, k -> new HashSet<>()).add(key);
        }

        void assertPlaced() {
            store.forEach((node, keys) -> keys.forEach(key -> assertEquals(get(key), node, key)));
            // Per-node sets summing to 5000 means no key was lost or left on two nodes.
            assertEquals(5000, store.values().stream().mapToInt(Set::size).sum());
        }
    }

    private static Map<String, String> nodesOf(ConsistentHash hash) {
        Map<String, String> nodes = new HashMap<>();
        for (int i = 0; i < 2000; i++)
            nodes.put("key" + i, hash.get("key" + i));
        return nodes;
    }

    @Test
    void nonStorageRingMovesOnlyOwnedRanges() {
        NonStorageConsistentHash hash = new NonStorageConsistentHash();
        // The blank node name and the later setNodes call are both expected to be ignored, leaving
        // A, B and C.
        hash.setNodes(new HashSet<>(Arrays.asList("A", "B", "C", " ")));
        hash.setNodes(Collections.singleton("X"));
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), hash.getNodes());
        assertNull(hash.get(" "));
        Map<String, String> before = nodesOf(hash);
        assertEquals(before, nodesOf(hash));
        assertEquals(hash.getNodes(), new HashSet<>(before.values()));
        assertTrue(hash.add("D"));
        assertFalse(hash.add("D"));
        Map<String, String> added = nodesOf(hash);
        // After D joins, each key either keeps its node or moves to D.
        before.forEach((key, node) -> assertTrue(added.get(key).equals(node) || added.get(key).equals("D"), key));
        assertTrue(added.containsValue("D"));
        assertTrue(hash.delete("A"));
        assertFalse(hash.delete("A"));
        // After A leaves, only keys that were on A may change node.
        nodesOf(hash).forEach((key, node) -> assertTrue(node.equals(added.get(key)) || added.get(key).equals("A"), key));
    }

    @Test
    void storageRingTransfersKeysOnAddAndDelete() {
        MapHash hash = new MapHash(128, "A", "B", "C");
        hash.add("D");
        hash.assertPlaced();
        hash.delete("A");
        hash.assertPlaced();
        for (String node : Arrays.asList("B", "C", "D"))
            hash.delete(node);
        assertEquals("D", hash.cleared);
    }

    @Test
    void rangesWrappingPastTheLargestPointMove() {
        // Adds five nodes one at a time, then deletes the node of the ring's first entry three
        // times, checking placement after every step.
        MapHash hash = new MapHash(1, "A", "B", "C");
        for (String node : Arrays.asList("D", "E", "F", "G", "H")) {
            hash.add(node);
            hash.assertPlaced();
        }
        for (int i = 0; i < 3; i++) {
            hash.delete(hash.getLoop().firstEntry().getValue());
            hash.assertPlaced();
        }
    }
}
