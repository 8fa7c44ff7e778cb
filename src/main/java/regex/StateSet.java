/*
 * Set of NfaState objects held in an ArrayList sorted by id, so membership is a binary search and
 * equality compares elements pairwise. The hash is cached and reset on every change. copyTo
 * expands a set into everything reachable through left and right links.
 */
package regex;

import java.util.ArrayList;

class StateSet {
    final private ArrayList states;  // kept sorted by state id
    private int hash;  // cached hash code

    StateSet() {
        states = new ArrayList();
    }

    /**
     * The search lands after any equal ids. No duplicate check is made, so inserting a state twice
     * stores it twice.
     */
    void insert(NfaState state) {
        int id = state.id;
        int first = 0;
        int last = states.size();
        while (first < last) {
            int mid = (first + last) / 2;
            int otherId = ((NfaState) states.get(mid)).id;
            if ((id - otherId) < 0) {
                last = mid;
            } else {
                first = mid + 1;
            }
        }
        states.add(first, state);
        hash = 0;
    }

    void clear() {
        states.clear();
        hash = 0;
    }

    /**
     * Clears result, then inserts each member followed by all states collectStates reaches from
     * it.
     */
    void copyTo(StateSet result) {
        result.clear();

        int count = states.size();
        for (int i = 0; i < count; i++) {
            NfaState state = (NfaState) states.get(i);
            result.insert(state);
            state.collectStates(result);
        }
    }

    NfaState get(int index) {
        return (NfaState) states.get(index);
    }

    boolean contains(NfaState state) {
        int id = state.id;
        int first = 0;
        int last = states.size();
        while (first < last) {
            int mid = (first + last) / 2;
            int otherId = ((NfaState) states.get(mid)).id;
            int diff = id - otherId;
            if (diff < 0) {
                last = mid;
            } else if (diff == 0) {
                return true;
            } else {
                first = mid + 1;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof StateSet)) {
            // not our class
            return false;
        }
        StateSet that = (StateSet) other;
        int count = states.size();
        if (count != that.states.size()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // Reference comparison is enough because both lists are in id order.
            if (states.get(i) != that.states.get(i)) {
                return false;
            }
        }
        return true;
    }

    int size() {
        return states.size();
    }

    @Override
    public int hashCode() {
        if (hash != 0) {
            return hash;
        }
        int count = states.size();
        for (int i = 0; i < count; i++) {
            NfaState state = (NfaState) states.get(i);
            // Equivalent to hash = hash * 138 + id. Ids 1 then 2 give 1, then 1 + 137 + 2 = 140.
            hash += hash * 137 + state.id;
        }
        // A computed 0 becomes 137 so that 0 can mean not yet computed. An empty set therefore
        // hashes to 137.
        if (hash == 0) {
            hash = 137;
        }
        return hash;
    }
}
