/*
 * Base type for every node of the favorites tree: each node keeps a fixed kind code and a link to
 * its parent folder.
 */
package com.gmail.aosoan.ciisaa.favorites;

/**
 * お気に入りツリーのノード
 */
public abstract class FavoriteNode {
    public static final int KIND_FOLDER  = 0;
    public static final int KIND_SUBJECT = 1;
    public static final int KIND_MEMBER = 2;

    public final int kind;

    private FolderNode parent;

    FavoriteNode(int kind) {
        this.kind = kind;
    }

    abstract int getIcon();

    /**
     * Counts the parent links up to a node with no parent, so a parentless node is 0 and its
     * direct child is 1.
     */
    int getDepth() {
        if (parent == null)
            return 0;

        return parent.getDepth() + 1;
    }

    // 親ノードを取得する
    FolderNode getParent() {
        return parent;
    }

    // 親ノードを設定する
    void setParent(FolderNode parent) {
        this.parent = parent;
    }
}
