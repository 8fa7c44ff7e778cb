package regex;

import java.util.HashMap;

/**
 * This class contains the DFA cache tree.
 */
class StateCache {

    /**
     * The root node.
     */
    private final DfaState root;

    /**
     * The use count. This is used for cleaning up the cached
     * states.
     */
    private int useCount;

    /**
     * The map of states. This maps a state set to a DfaState.
     */
    private final HashMap cache;

    /**
     * Buildes the DFA state cache from an NFA.
     * @param result the NFA representation to create cache for.
     */
    StateCache(CompileResult result) {
        // Keyed by the NFA state set; the root is held apart from this map, so reset() can drop
        // every cached state while the root survives.
        cache = new HashMap<>();
        StateSet ss = new StateSet();
        ss.insert(result.getStart());
        StateSet cp = new StateSet();
        // The root keeps its own copy, so later changes to ss cannot alter the set the root was
        // built from.
        ss.copyTo(cp);
        root = new DfaState(this, cp);
        // Counts the root as the first state; reset() returns to 1, and addState() adds one per
        // cached state.
        useCount = 1;
    }

    /**
     * Returns the cached state with the specified
     * state set or null if there is no such cached state.
     * @param nodes the state set to find.
     * @return the cached state or null if the state was not found.
     */
    DfaState getState(StateSet nodes) {
        DfaState state = (DfaState)cache.get(nodes);
        if (state != null) {
            return state;
        } else {
            // The root is never put in the map, so a set equal to the root's must be checked here
            // or a duplicate root would be built.
            StateSet s1 = root.getNodes();
            // The hash codes are compared first so that equals() is skipped when they differ.
            if (s1.hashCode() == nodes.hashCode() && s1.equals(nodes)) {
                return root;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the length of the longest match that begins
     * at <code>begin</code>. Returns a negative value if no match is found.
     *
     * @param chars the char array to match.
     * @param begin the position in the char array to begin at.
     * @param end the end offset to match up to.
     * @return the length of the match found, or -n if no match was found,
     *         where n - 1 is the number of chars scanned before the
     *         scan stopped.
     */
    int match(char[] chars, int begin, int end) {
        int i = root.longestMatch(chars, begin, end);

        // Limit the cache size by resetting it once too many
        // states have been added.
        if (useCount > 1024) {
            reset();
        }
        return i;
    }

    /**
     * Adds a new state with the specified NFA state set.
     * @param nodes the NFA state set.
     * @return the new DFA state.
     */
    DfaState addState(StateSet nodes) {
        DfaState state = new DfaState(this, nodes);
        // The key is the state's own node set, the same object that getState() compares against.
        cache.put(state.getNodes(), state);
        useCount++;
        return state;
    }

    /**
     * Resets the cache tree.
     */
    void reset() {
        // Clearing only the root's targets is enough to cut off every cached state, because all of
        // them are reached from the root.
        root.clearTargets();
        cache.clear();
        useCount = 1;
    }

    /**
     * Finds the next match in subject going backward
     * and returns the span, or null if no match was found.
     * @param subject the subject to search.
     * @return the next match going backward or null.
     */

    Regex.Span findBackward(Regex.Subject subject) {
        Regex.Span span = root.searchBackward(subject);

        // Limit the cache size by resetting it once too many
        // states have been added.
        if (useCount > 1024) {
            reset();
        }
        return span;
    }

    /**
     * Finds the next match in subject going forward
     * and returns the span, or null if no match was found.
     * @param subject the subject to search.
     * @return the next match going forward or null.
     */
    Regex.Span findForward(Regex.Subject subject) {
        Regex.Span span = root.searchForward(subject);

        // Limit the cache size by resetting it once too many
        // states have been added.
        if (useCount > 1024) {
            reset();
        }
        return span;
    }

}
