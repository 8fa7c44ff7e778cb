/*
 * Maps long keys to SureItems using 127 buckets. Each bucket is a growable node array, and counts
 * holds how many of its slots are filled. A key with one item keeps it directly in its node. A
 * second put for the same key moves both items into a ResList. Buckets are allocated lazily with
 * room for four nodes and double when full.
 */
package com.gmail.aosoan.download.sure;

/**
 * long キーごとに要素を保持する, 127 バケットのハッシュマップ.
 * 同じキーに複数の要素が登録されると ResList にまとめる.
 */
class LongMultiMap {
    private static class Node {
        final long key;
        SureItem item;
        ResList list;

        Node (long key, SureItem item) {
            this.key = key;
            this.item = item;
            this.list = null;
        }
    }

    private final Node[][] nodes = new Node[127][];
    private final int[] counts = new int[127];

    /**
     * キーに複数の要素が登録されていればその一覧を返す.
     * キーがないか要素が一つだけのときは null.
     *
     * @param key キー
     * @return 要素の一覧
     */
    ResList get(long key) {
        // For example, key 300 lands in bucket 300 % 127 = 46.
        int h = (int) (key % 127);
        Node[] nodes = this.nodes[h];
        if (nodes == null) return null;
        int count = counts[h];
        for (int i = 0; i < count; ++i) {
            Node node = nodes[i];
            if (node.key == key) {
                // Null while the key has a single item, because only promoted nodes carry a list.
                return node.list;
            }
        }
        return null;
    }

    /**
     * キーに要素を追加する.
     *
     * @param key キー
     * @param item SureItem
     */
    void put(long key, SureItem item) {
        int h = (int) (key % 127);
        int count = counts[h];
        Node[] nodes = this.nodes[h];
        if (nodes == null) {
            nodes = new Node[4];
            this.nodes[h] = nodes;
        } else {
            for (int i = 0; i < count; ++i) {
                final Node node = nodes[i];
                if (node.key == key) {
                    if (node.list == null) {
                        ResList list = new ResList();
                        list.add(node.item);
                        // Clearing item marks the node as promoted; from here on every item for
                        // this key lives in list.
                        node.item = null;
                        node.list = list;
                    }
                    node.list.add(item);
                    return;
                }
            }

        }// if
        Node node = new Node(key, item);
        // A full bucket array doubles, for example from 4 to 8 slots, and the existing count nodes
        // are copied over before the new node is stored.
        if (count == nodes.length) {
            Node[] newNodes = new Node[count << 1];
            System.arraycopy(nodes, 0, newNodes, 0, count);
            nodes = newNodes;
            this.nodes[h] = nodes;
        }
        nodes[count] = node;
        ++counts[h];
    }

}
