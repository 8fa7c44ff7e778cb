/*
 * Text input dialog for a folder name. It rejects any name RootFolder.hasFolder already knows,
 * which covers the root's own name and its direct child folders.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.content.Context;
import android.widget.Toast;

import app.base.ResourceIds;
import app.dialog.TextInputDialog;

/**
 * フォルダ名入力ダイアログ
 */
class NewFolderDialog extends TextInputDialog {
    private final RootFolder rootFolder;

    NewFolderDialog(Context context, int themeResId, OnInputResultListener listener,
                    InputState state, int requestCode, RootFolder rootFolder) {
        super(context, themeResId, listener, state, requestCode, ResourceIds.folderNameLabel);
        this.rootFolder = rootFolder;
    }

    @Override
    protected boolean validate(String text) {
        // 同名のフォルダが存在する場合入力段階で弾く
        if (rootFolder.hasFolder(text)) {
            Context context = getContext();
            // The toast puts the rejected name on its own line, in quotes, below the resource
            // message.
            Toast.makeText(context, context.getString(ResourceIds.folderExists) + "\n'" + text + "'", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
