/*
 * Free list of ListNode objects. recycleAll clears the given nodes, adds them to the pool and
 * empties the caller's list. obtain takes the most recently pooled node and fills it again, or
 * creates a new node when the pool is empty.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a very basic way to reuse ListNodes.
 */
class NodePool {

    /**
     * nodes
     */
    private List pool = new ArrayList();

    void recycleAll(List nodes) {
        List pool = this.pool;
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            ListNode node = (ListNode)i.next();
            node.clear();
            pool.add(node);
        }
        nodes.clear();
    }

    ListNode obtain(int type, Object entry, ListNode parentCat) {
        int count = pool.size();
        if (count == 0) {
            return new ListNode(type, entry, parentCat);
        }

        // Taking from the end avoids shifting the rest of the list.
        ListNode node = (ListNode)pool.remove(count - 1);
        node.reuse(type, entry, parentCat);
        return node;
    }
}
