/*
 * Folder node holding an ordered list of child nodes, which can be folders, subject items or
 * member items. Its name, expanded flag and checked flag each exist in a pending and a committed
 * copy. isModified compares the two copies, and commit copies pending into committed. Whether the
 * folder holds a static member anywhere below it is memoized in cachedStaticFlag. Changes to the
 * child list clear the memo upward through invalidateCache, and resetCache clears it downward
 * through the whole subtree. The search and removal helpers look through subfolders, matching
 * subjects by resolved cached path and members by base name.
 */
package com.gmail.aosoan.ciisaa.favorites;

import app.base.DrawableIds;
import app.util.ModTrackingList;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.ThreadRecord;

import java.util.Iterator;
import java.util.List;

/**
 * フォルダ項目
 */
public class FolderNode extends FavoriteNode {
    /**
     * name is the committed name, and pendingName is the edited one; getName and toString return
     * pendingName.
     */
    private String name, pendingName;
    // 展開状態で true
    private boolean expanded, savedExpanded;
    // チェックオン状態で true
    private boolean checked, savedChecked;

    /**
     * The modified state of this list counts toward isModified, and commit clears it.
     */
    protected final ModTrackingList children = new ModTrackingList();

    public FolderNode(String name, boolean expanded, boolean checked) {
        super(KIND_FOLDER);

        this.name = name;
        this.pendingName = name;
        this.savedExpanded = this.expanded = expanded;
        this.savedChecked = this.checked = checked;
    }

    // キャッシュの状態をクリアする
    private void invalidateCache() {
        // The memo is cleared on this folder and on every ancestor, because an ancestor's
        // static-member result depends on its descendants.
        cachedStaticFlag = -1;
        FolderNode parent = getParent();
        if (parent != null)
            parent.invalidateCache();
    }

    /**
     * Looks only at direct children and returns the index of the first folder whose pending name
     * equals the argument, or -1 when none does.
     */
    private int indexOfFolder(String name) {
        List children = this.children;
        int n = children.size();
        for (int i = 0; i < n; i++) {
            FavoriteNode node = (FavoriteNode) children.get(i);
            if (node.kind != KIND_FOLDER)
                continue;
            if (((FolderNode) node).getName().equals(name))
                return i;
        }
        return -1;
    }

    // ------------------------------------------------------------
    // 項目削除

    void removeAt(int index) {
        // The removed node is detached from this folder before the static-member memo is cleared.
        FavoriteNode node = (FavoriteNode) children.remove(index);
        node.setParent(null);
        invalidateCache();
    }

    /**
     * Matches by identity and removes at most the first occurrence; a node that is not a direct
     * child is ignored.
     */
    void remove(FavoriteNode node) {
        List children = this.children;
        int n = children.size();
        for (int i = 0; i < n; i++) {
            if (node == children.get(i)) {
                removeAt(i);
                break;
            }
        }
    }

    void clear() {
        List children = this.children;

        // Every child is detached before the list is emptied, so none still points at this folder.
        for (Iterator ite = children.iterator(); ite.hasNext(); ) {
            ((FavoriteNode) ite.next()).setParent(null);
        }

        children.clear();
        invalidateCache();
    }

    // スレッド項目を削除する
    public boolean removeSubject(SubjectInfo info) {
        if (info == null)
            return false;

        // Matching is by resolved cached path. The scan runs from the last child to the first and
        // enters each subfolder as it comes up, so only the first match found is removed before
        // returning true.
        String path = info.resolveCachedPath();
        List children = this.children;
        for (int i = children.size() - 1; i >= 0; i--) {
            FavoriteNode n = (FavoriteNode) children.get(i);
            if (n.kind == KIND_FOLDER) {
                if (((FolderNode) n).removeSubject(info))
                    return true;
                continue;
            }
            if (n.kind != KIND_SUBJECT)
                continue;

            SubjectItem s = (SubjectItem) n;
            if (s.subject.resolveCachedPath().equals(path)) {
                children.remove(i);
                return true;
            }
        }
        return false;
    }

    // 同名のメンバー項目を一件削除する
    public boolean removeMember(RemoteFile member) {
        // Matching is by base name, searched the same way as removeSubject, so at most one member
        // is removed per call.
        String item_name = member.getBaseName();
        List children = this.children;
        for (int i = children.size() - 1; i >= 0; i--) {
            FavoriteNode n = (FavoriteNode) children.get(i);
            if (n.kind == KIND_FOLDER) {
                if (((FolderNode) n).removeMember(member))
                    return true;
                continue;
            }
            if (n.kind != KIND_MEMBER)
                continue;

            MemberNode m = (MemberNode) n;
            if (m.member.getBaseName().equals(item_name)) {
                children.remove(i);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------
    // 状態設定

    void setExpanded(boolean expanded) {
        // The setters change only the pending values; the saved copies change at commit.
        this.expanded = expanded;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }

    void setPendingName(String name) {
        this.pendingName = name;
    }

    public int size() {
        return children.size();
    }

    // ------------------------------------------------------------
    // 状態取得

    private int cachedStaticFlag = -1;

    @Override
    int getIcon() {
        // Four icons result from whether a static member is held below and whether the folder is
        // expanded.
        if (containsStaticMember()) {
            if (isExpanded()) return DrawableIds.staticFolderOpenIcon;
            return DrawableIds.staticFolderIcon;
        }
        if (isExpanded()) return DrawableIds.folderOpenIcon;
        return DrawableIds.folderIcon;
    }

    // ------------------------------------------------------------
    // ノード追加

    // スレ項目を追加する
    public SubjectItem addSubject(ThreadRecord subject) {
        SubjectItem item = new SubjectItem(subject);
        add(item);
        return item;
    }

    // フォルダを追加する
    public FolderNode addFolder(String name) {
        // New folders start collapsed and unchecked; nothing here checks for an existing folder
        // with the same name.
        FolderNode child = new FolderNode(name, false, false);
        add(child);
        return child;
    }

    // メンバー項目を追加する
    public MemberNode addMember(ThreadItem member) {
        MemberNode node = new MemberNode(member);
        add(node);
        return node;
    }

    // ------------------------------------------------------------
    // 子ノード追加

    /**
     * 子ノードを追加する
     * @param node お気に入りアイテム
     */
    public void insert(int index, FavoriteNode node) {
        // The index may range from 0 to size(), with size() appending. The parent link and the
        // upward memo clear follow the list insert.
        children.add(index, node);
        node.setParent(this);
        invalidateCache();
    }

    /**
     * 子ノードを追加する
     * @param node お気に入りアイテム
     */
    public void add(FavoriteNode node) {
        insert(size(), node);
    }

    /**
     * 子ノードを一括して追加する
     * @param newItems お気に入りアイテム一覧
     */
    void addAll(List newItems) {
        // Appends each node and sets its parent, but clears the memo only once, after the whole
        // batch.
        List children = this.children;
        for (Iterator ite = newItems.iterator(); ite.hasNext(); ) {
            FavoriteNode n = (FavoriteNode) ite.next();
            children.add(n);
            n.setParent(this);
        }
        invalidateCache();
    }

    // ------------------------------------------------------------
    // ツリーコミット

    /**
     * ツリーモデルのデータとコミット済みのデータとを一致させる
     */
    public void commit() {
        // Only this folder's own state is committed. Child folders are not visited here;
        // RootFolder.commit does that for its direct child folders.
        name = pendingName;
        savedExpanded = expanded;
        savedChecked = checked;
        children.clearModified();
    }

    // ------------------------------------------------------------
    // 未コミット状態に対する処理

    // キャッシュをクリアする
    void resetCache() {
        // Unlike invalidateCache, which walks up, this clears the memo on this folder and on every
        // folder below it.
        cachedStaticFlag = -1;

        for (FavoriteNode child : (Iterable<FavoriteNode>) children) {
            if (child.kind == KIND_FOLDER)
                ((FolderNode) child).resetCache();
        }
    }

    // 指定スレ項目があるか
    public boolean containsSubject(SubjectInfo info) {
        // A null argument returns false. Otherwise the subtree is searched depth first for a
        // subject with the same resolved cached path.
        if (info == null)
            return false;

        String path = info.resolveCachedPath();
        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind == KIND_FOLDER) {
                FolderNode f = ((FolderNode) n);
                if (f.containsSubject(info))
                    return true;
                continue;
            }

            if (n.kind != KIND_SUBJECT)
                continue;
            SubjectItem s = (SubjectItem) n;
            if (s.subject.resolveCachedPath().equals(path))
                return true;
        }
        return false;
    }

    // 指定名前と同じ名前があるか
    public boolean hasFolder(String name) {
        // Only direct children are checked; RootFolder extends this to also match its own name.
        int pos = indexOfFolder(name);
        if (pos >= 0)
            return true;
        return false;
    }

    // 内部的にスタティックメンバーを保持しているか
    boolean containsStaticMember() {
        // A cached result is returned without walking the children.
        if (cachedStaticFlag >= 0)
            return cachedStaticFlag > 0;

        boolean is_static = false;
        for (FavoriteNode child : (Iterable<FavoriteNode>) children) {
            if (child.kind == KIND_MEMBER) {
                MemberNode m = (MemberNode) child;
                // Bit 8 of the member flags is the same bit MemberNode.getIcon maps to the static
                // member icon. Any such member, or any subfolder whose own check finds one, ends
                // the scan.
                if ((m.member.getFlags() & 8) != 0) {
                    is_static = true;
                    break;
                }
            } else if (child.kind == KIND_FOLDER) {
                if (((FolderNode) child).containsStaticMember()) {
                    is_static = true;
                    break;
                }
            }
        }

        // The answer is stored in the memo, and each subfolder visited has stored its own.
        cachedStaticFlag = is_static ? 1 : 0;
        return is_static;
    }

    // 同名のメンバー項目があるかどうかを返す
    public boolean containsMember(RemoteFile member) {
        // A null member returns false. Otherwise the subtree is searched for a member with the
        // same base name.
        if (member == null)
            return false;

        String item_name = member.getBaseName();
        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind == KIND_FOLDER) {
                FolderNode f = ((FolderNode) n);
                if (f.containsMember(member))
                    return true;
                continue;
            }
            if (n.kind != KIND_MEMBER)
                continue;

            MemberNode m = (MemberNode) n;
            if (m.member.getBaseName().equals(item_name))
                return true;
        }
        return false;
    }

    // 指定位置のノードを取得する
    public FavoriteNode getChild(int pos) {
        return (FavoriteNode) children.get(pos);
    }

    // 指定名前と同じ名前のフォルダを検索する
    FolderNode findFolder(String name) {
        // Returns null when there is no direct child folder with this name.
        int pos = indexOfFolder(name);
        if (pos < 0)
            return null;
        return (FolderNode) getChild(pos);
    }

    // 子フォルダの数をカウントする
    int countSubFolders() {
        int sfCount = 0;
        for (FavoriteNode fn : (Iterable<FavoriteNode>) children) {
            if (fn.kind == KIND_FOLDER)
                sfCount ++;
        }
        return sfCount;
    }

    // ------------------------------------------------------------
    // 状態取得

    @Override
    public String toString() {
        return pendingName;
    }

    public String getName() {
        return pendingName;
    }

    // メンバー項目数を再帰的にカウントする
    int countMembers() {
        // Counts members through all subfolders while skipping subjects. For example, two members
        // here plus three in a subfolder gives 5.
        int count = 0;

        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind == KIND_FOLDER)
                count += ((FolderNode) n).countMembers();
            else if (n.kind == KIND_MEMBER)
                count ++;
        }
        return count;
    }

    // メンバーコンテンツ項目を再帰的に収集する
    void collectMembers(List members) {
        // Appends members in depth-first order, with a subfolder's members added where that
        // subfolder sits among the children.
        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind == KIND_FOLDER)
                ((FolderNode) n).collectMembers(members);
            else if (n.kind == KIND_MEMBER)
                members.add((MemberNode) n);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isModified() {
        // A difference in any of the three pending values, or a modified child list, counts as
        // modified; subfolders are not asked.
        if (!pendingName.equals(name))
            return true;
        if (expanded != savedExpanded)
            return true;
        if (checked != savedChecked)
            return true;
        return children.isModified();
    }
}
