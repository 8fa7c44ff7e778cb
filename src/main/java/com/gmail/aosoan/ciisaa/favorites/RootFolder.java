/*
 * Top of the favorites tree. Besides the folder behavior it inherits, it treats its own name as a
 * folder name in lookups and adds span values. It also keeps a dirty flag, and isModified and
 * commit take that flag and the first level of child folders into account. Subjects and members
 * can be added by folder name, where only the root itself or a direct child folder can be named.
 */
package com.gmail.aosoan.ciisaa.favorites;

import app.base.ResourceIds;
import app.resources.ContextStrings;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.ThreadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * お気に入り情報ツリーのルートフォルダ
 */
public class RootFolder extends FolderNode {
    private boolean dirty;
    private int spanX;
    private int lastSpanX;
    private int spanY;
    private int lastSpanY;

    // ------------------------------------------------------------
    // 状態設定

    public RootFolder() {
        // The root's name comes from a string resource; the root starts expanded and unchecked.
        super(ContextStrings.getString(ResourceIds.rootFolderName), true, false);
    }

    // ------------------------------------------------------------
    // フォルダ操作

    // 指定名のフォルダにスレッド項目を追加する
    public void addSubject(ThreadRecord subject, String folderName) {
        // If no folder with that name is found, the subject is dropped without any error; passing
        // the root's name adds it to the root itself.
        FolderNode folder = findFolder(folderName);
        if (folder == null)
            return;

        folder.addSubject(subject);
    }

    // 指定名のフォルダにメンバー項目を追加する
    public void addMember(ThreadItem member, String folderName) {
        FolderNode folder = findFolder(folderName);
        if (folder == null)
            return;

        folder.addMember(member);
    }

    // ------------------------------------------------------------
    // フォルダツリー情報の取得

    // 選択された子フォルダが存在するか
    public boolean hasSelectedChildFolder() {
        for (FavoriteNode node : (Iterable<FavoriteNode>) children) {
            if (node.kind == KIND_FOLDER && ((FolderNode) node).isChecked())
                return true;
        }
        return false;
    }

    // 一次層のフォルダ名一覧を構築する
    public ArrayList getFolderNames() {
        ArrayList fn_list = new ArrayList();

        // Index 0 is always the root's name, followed by each direct child folder's name in child
        // order.
        fn_list.add(getName());

        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind != KIND_FOLDER)
                continue;
            fn_list.add(((FolderNode) n).getName());
        }

        return fn_list;
    }

    // 選択された子フォルダ一覧を取得する
    List getSelectedChildFolders() {
        List folders = new ArrayList();

        for (FavoriteNode node : (Iterable<FavoriteNode>) children) {
            if (node.kind != KIND_FOLDER)
                continue;

            FolderNode folder = (FolderNode) node;
            if (folder.isChecked())
                folders.add(folder);
        }

        return folders;
    }

    // ------------------------------------------------------------
    // ルートフォルダ固有情報

    public int getSpanX() {
        return spanX;
    }

    public int getSpanY() {
        return spanY;
    }

    // ------------------------------------------------------------
    // 状態設定

    // データ変更をマークする
    public void markDirty() {
        dirty = true;
    }

    // 表示キャッシュを作り直し、保存対象にする
    public void rebuild() {
        // Clears the static-member memo through the whole tree and marks the model as needing a
        // save.
        resetCache();
        markDirty();
    }

    // スパンを設定する
    public void setSpan(int spX, int spY) {
        spanX = spX;
        spanY = spY;
    }

    // ------------------------------------------------------------
    // ツリーモデルのコミット

    /**
     * ツリーモデルのデータとコミット済みのデータとを一致させる
     */
    @Override
    public void commit() {
        // Each direct child folder is committed as well; folders nested deeper are not visited
        // here.
        super.commit();

        for (FavoriteNode n : (Iterable<FavoriteNode>) children) {
            if (n.kind != KIND_FOLDER)
                continue;

            FolderNode fn = (FolderNode) n;
            fn.commit();
        }

        // The span values become the committed baseline, and the dirty mark is cleared.
        lastSpanX = spanX;
        lastSpanY = spanY;
        dirty = false;
    }

    // ------------------------------------------------------------
    // 未コミット状態に対する処理

    // 指定名前と同じ名前があるか
    @Override
    public boolean hasFolder(String name) {
        // The root's own name is treated as taken, so a new folder cannot reuse it.
        if (getName().equals(name))
            return true;
        return super.hasFolder(name);
    }

    // 指定名前と同じ名前のフォルダを検索する
    @Override
    public FolderNode findFolder(String name) {
        if (getName().equals(name))
            return this;
        return super.findFolder(name);
    }

    /**
     * ツリーモデルがコミット済みのデータと異なるか
     */
    @Override
    public boolean isModified() {
        if (super.isModified())
            return true;

        // The dirty flag from markDirty or rebuild counts as a change even when no pending value
        // differs.
        if (dirty) return true;

        if (spanX != lastSpanX || spanY != lastSpanY)
            return true;

        // Each direct child folder reports its own pending state and child-list changes.
        for (FavoriteNode node : (Iterable<FavoriteNode>) children) {
            if (node.kind != KIND_FOLDER)
                continue;

            FolderNode folder = (FolderNode) node;
            if (folder.isModified())
                return true;
        }

        return false;
    }
}
