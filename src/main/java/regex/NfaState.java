/*
 * Models one node of a state graph. A node may hold sorted, inclusive character ranges, with a
 * single target that nextFor returns when a character falls inside them. It also has up to two
 * further links, left and right; collectStates follows these, but it never follows target. Every
 * node takes a unique, increasing id from a counter shared by all instances, and StateSet uses
 * that id for ordering. copyGraph duplicates everything reachable from a node, and the copies
 * share the originals' range arrays.
 */
package regex;

import app.util.IntRangeSet;
import app.util.ObjectStack;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

class NfaState {
    /**
     * Shared across all threads. Each constructor increments before reading, so the first id
     * handed out is 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    final int id;
    private NfaState left;
    private NfaState right;
    private int[] intervals;  // sorted range bounds [start1, end1, start2, end2, ...]
    private NfaState target;

    NfaState() {
        this(null, null);
    }

    /**
     * Used only by copyGraph. The copy gets a fresh id and shares the source's interval array
     * rather than cloning it. Its links start null, and copyGraph fills them in.
     */
    private NfaState(NfaState source) {
        id = nextId.incrementAndGet();
        intervals = source.intervals;
    }

    NfaState(
        IntRangeSet intervalSet,
        NfaState target
    ) {
        // Each range fills two consecutive slots, so a set of 3 ranges becomes an array of length
        // 6. A null set leaves intervals null, and then nextFor never returns the target.
        id = nextId.incrementAndGet();
        if (intervalSet != null) {
            int count = intervalSet.size();
            intervals = new int[count << 1];
            int index = 0;
            for (int i = 0; i < count; i++) {
                IntRangeSet.IntRange interval = intervalSet.get(i);
                intervals[index++] = interval.getStart();
                intervals[index++] = interval.getEnd();
            }
        } else {
            intervals = null;
        }
        this.target = target;
    }

    /**
     * Returns the last id handed out without taking a new one, so the next state created gets this
     * value plus one.
     */
    static int peekId() {
        return nextId.get();
    }

    /**
     * Binary search over range pairs, which needs the pairs sorted and non-overlapping. With
     * [10,20, 30,40] and 35, middle 1 has start 30 ≤ 35 and end 40 ≥ 35, so the result is true.
     * With 25, middle 1 sets high to 1, then middle 0 has end 20 < 25, so low becomes 1 and the
     * result is false.
     */
    private boolean containsChar(int character) {
        if (intervals == null) {
            return false;
        }
        int low = 0;
        // high counts pairs, not array slots.
        int high = intervals.length >> 1;
        while (low < high) {
            int middle = (low + high) / 2;
            int start = intervals[(middle << 1)];
            if (character < start) {
                high = middle;
            } else {
                int end = intervals[(middle << 1) + 1];
                if (end >= character) {
                    return true;
                }
                low = middle + 1;
            }
        }
        return false;
    }

    /**
     * Returns the copy of this node. stateMap collects original-to-copy pairs, and entries already
     * in it are reused as copies. An explicit stack replaces recursion, so deep graphs do not grow
     * the call stack. Code 7 is thrown as soon as the map holds maxGraphSize entries or more.
     */
    NfaState copyGraph(
        HashMap<NfaState, NfaState> stateMap,
        int maxGraphSize
    ) throws RegexException {
        ObjectStack stack = new ObjectStack();
        StateSet visited = new StateSet();

        // The root is registered before the loop, so every popped node already has a copy to
        // attach links to.
        NfaState root = new NfaState(this);
        stateMap.put(this, root);
        stack.push(this);

        while (!stack.isEmpty()) {
            NfaState original = (NfaState) stack.pop();
            NfaState copy = (NfaState) stateMap.get(original);

            NfaState target = original.target;
            if (target != null) {
                NfaState targetCopy = (NfaState) stateMap.get(target);
                if (targetCopy == null) {
                    targetCopy = new NfaState(target);
                    stateMap.put(target, targetCopy);
                }
                copy.target = targetCopy;
                // The visited set records only nodes already popped. A node reached twice before
                // it is processed is pushed twice, and the second pass just reassigns the same
                // copies.
                if (!visited.contains(target)) {
                    stack.push(target);
                }
            }

            NfaState left = original.left;
            if (left != null) {
                NfaState leftCopy = (NfaState) stateMap.get(left);
                if (leftCopy == null) {
                    leftCopy = new NfaState(left);
                    stateMap.put(left, leftCopy);
                }
                copy.left = leftCopy;
                if (!visited.contains(left)) {
                    stack.push(left);
                }
            }

            NfaState right = original.right;
            if (right != null) {
                NfaState rightCopy = (NfaState) stateMap.get(right);
                if (rightCopy == null) {
                    rightCopy = new NfaState(right);
                    stateMap.put(right, rightCopy);
                }
                copy.right = rightCopy;
                if (!visited.contains(right)) {
                    stack.push(right);
                }
            }

            visited.insert(original);

            // The count includes any entries the caller placed in stateMap beforehand.
            if (stateMap.size() >= maxGraphSize) {
                throw new RegexException(7);
            }
        }

        return root;
    }

    /**
     * Depth-first walk over left and right links only. The node itself is not added, which is why
     * StateSet.copyTo inserts each state before calling this. The contains checks stop the walk
     * from looping on cycles.
     */
    void collectStates(StateSet result) {
        if (left != null && !result.contains(left)) {
            result.insert(left);
            left.collectStates(result);
        }
        if (right != null && !result.contains(right)) {
            result.insert(right);
            right.collectStates(result);
        }
    }

    void emitRanges(IntRangeSet result) {
        if (intervals == null) {
            return;
        }
        for (int i = 0, n = intervals.length; i < n; i += 2) {
            int start = intervals[i];
            int end = intervals[i + 1];
            result.addRange(start, end);
        }
    }

    NfaState nextFor(int character) {
        if (containsChar(character)) {
            return target;
        }
        return null;
    }

    boolean isLeaf() {
        return target == null && left == null && right == null;
    }

    /**
     * Clears right as well, so no earlier second link survives.
     */
    void setLeft(NfaState left) {
        this.left = left;
        this.right = null;
    }

    void link(
        NfaState left,
        NfaState right
    ) {
        this.left = left;
        this.right = right;
    }
}
